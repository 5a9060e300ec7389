package com.facebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.allaria.stubs.FacebookGraph;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;

import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part in the Facebook SDK's runs: Android's HttpURLConnection, the SDK pointed at the
 * Graph stand-in, and the sign-in answer given in the sign-in server's place.
 */
public final class FacebookHost {
    private static final URL HTTPS; // made before the factory is set, so it keeps the JVM's handler

    static {
        try {
            HTTPS = new URL("https://localhost/");
        } catch (MalformedURLException e) {
            throw new AssertionError(e);
        }
    }

    private FacebookHost() {
    }

    /** Starts the Graph stand-in on a free port and points the SDK at it. */
    public static FacebookGraph graph() throws Exception {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new AndroidConnection(url, (HttpURLConnection) new URL(HTTPS, url.toString()).openConnection());
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier run in this JVM
        }
        FacebookGraph graph = new FacebookGraph(0);
        Settings.setFacebookDomain("localhost:" + graph.port());
        return graph;
    }

    /**
     * Answers the LoginActivity that the activity started as LoginActivity does: a token granting the
     * permissions asked, or with no token a cancel. Returns those permissions, or null if no login
     * was started.
     */
    public static List<String> signIn(Activity activity, String token) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        Intent login = started == null ? null : started.intent;
        if (login == null || !login.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            return null;
        }
        AuthorizationClient.AuthorizationRequest request =
                (AuthorizationClient.AuthorizationRequest) login.getSerializableExtra("request");
        AuthorizationClient.Result result = token == null
                ? AuthorizationClient.Result.createCancelResult(request, "User canceled log in.")
                : AuthorizationClient.Result.createTokenResult(request, AccessToken.createFromExistingAccessToken(
                        token, null, null, AccessTokenSource.WEB_VIEW, request.getPermissions()));
        shadow.receiveResult(login, token == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra(LoginActivity.RESULT_KEY, result));
        return request.getPermissions();
    }

    /**
     * Android's HttpURLConnection sends a GET as a GET in chunked mode, which the SDK always sets;
     * the JVM's would want a body and make it a POST, so chunked mode waits for the body here.
     */
    private static final class AndroidConnection extends HttpURLConnection {
        private final HttpURLConnection real;

        AndroidConnection(URL url, HttpURLConnection real) {
            super(url);
            this.real = real;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            real.setDoOutput(true);
            real.setChunkedStreamingMode(chunkLength);
            return real.getOutputStream();
        }

        @Override
        public void setRequestMethod(String method) throws ProtocolException {
            super.setRequestMethod(method);
            real.setRequestMethod(method);
        }

        @Override
        public void setRequestProperty(String key, String value) {
            super.setRequestProperty(key, value);
            real.setRequestProperty(key, value);
        }

        @Override
        public void setConnectTimeout(int timeout) {
            real.setConnectTimeout(timeout);
        }

        @Override
        public void setReadTimeout(int timeout) {
            real.setReadTimeout(timeout);
        }

        @Override
        public int getResponseCode() throws IOException {
            return real.getResponseCode();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return real.getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return real.getErrorStream();
        }

        @Override
        public void connect() throws IOException {
            real.connect();
        }

        @Override
        public void disconnect() {
            real.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return real.usingProxy();
        }
    }
}
