package com.moe.pushlibrary.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts JSON to the server and returns its answer.
 */
final class MoERestClient {

	/** The answer format of an API: V1 answers {"result": "OK"}, later ones {"status": "success"}. */
	enum API_VERSION {
		V1, V2
	}

	final int responseCode;
	final String response;

	private MoERestClient(int responseCode, String response) {
		this.responseCode = responseCode;
		this.response = response;
	}

	static MoERestClient post(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Both timeouts are in milliseconds: up to 10 seconds to connect and up to 10 seconds
			// waiting on each read.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int code = connection.getResponseCode();
			// For a 4xx or 5xx code, getInputStream throws, so the error body is read from
			// getErrorStream instead. That stream can be null, which is why the next check exists.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				// read returns -1 at the end of the stream.
				for (int n; (n = in.read(buffer)) > 0;) {
					answer.write(buffer, 0, n);
				}
				in.close();
			}
			return new MoERestClient(code, answer.toString("UTF-8"));
		} finally {
			// Runs even when writing or reading throws, so the connection is always released.
			connection.disconnect();
		}
	}
}
