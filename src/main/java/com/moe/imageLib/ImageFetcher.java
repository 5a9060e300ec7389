package com.moe.imageLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images over HTTP into an {@link ImageCache}.
 */
public class ImageFetcher {

	private final int imageSize;
	private ImageCache cache;

	/** @param imageSize the largest width and height to decode, or -1 for the image's own size */
	public ImageFetcher(Context context, int imageSize) {
		this.imageSize = imageSize;
	}

	public void addImageCache(ImageCache.ImageCacheParams params) {
		cache = ImageCache.getInstance(params);
	}

	/** The image at the URL, from the cache or downloaded; null if it can't be had. Blocks. */
	public Bitmap processBitmap(String url) {
		// Without addImageCache nothing is cached, and every call downloads.
		Bitmap bitmap = cache == null ? null : cache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Ten second limits keep a stalled server from blocking the caller indefinitely.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
			connection.disconnect();
		} catch (Exception e) {
			Log.e("ImageFetcher", "processBitmap: " + url, e);
			return null;
		}
		if (bitmap != null && imageSize > 0 && (bitmap.getWidth() > imageSize || bitmap.getHeight() > imageSize)) {
			// Scales the longer side down to imageSize and keeps the ratio. With imageSize 200,
			// 1000x500 becomes 200x100.
			float scale = (float) imageSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
		}
		if (bitmap != null && cache != null) {
			// The scaled bitmap is stored, so a later hit comes back at the reduced size.
			cache.put(url, bitmap);
		}
		return bitmap;
	}

	/** Loads the image in the background into the cache and then into the view, if any. */
	public void loadImage(final String url, final ImageView imageView) {
		// processBitmap blocks on the network, so it runs on a new thread. The view is touched
		// only on the main thread.
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = processBitmap(url);
				if (bitmap != null && imageView != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				}
			}
		}).start();
	}
}
