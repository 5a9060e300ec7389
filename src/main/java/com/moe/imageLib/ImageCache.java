package com.moe.imageLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The in-memory cache of downloaded images, shared by every fetcher that uses the same cache name.
 */
public final class ImageCache {

	private static ImageCache shared;

	private final String name;
	private final LruCache<String, Bitmap> memCache;

	private ImageCache(ImageCacheParams params) {
		name = params.name;
		// The size is in kilobytes. 10% of a 64 MB heap is 0.1 * 67108864 / 1024 = 6553.6, rounded
		// to 6554 KB.
		int kiloBytes = Math.round(params.memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
		memCache = new LruCache<String, Bitmap>(Math.max(kiloBytes, 1)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Measured in kilobytes to match maxSize. The minimum of 1 makes even a tiny
				// bitmap count.
				return Math.max(bitmap.getByteCount() / 1024, 1);
			}
		};
	}

	static synchronized ImageCache getInstance(ImageCacheParams params) {
		// Only one cache is kept. Asking for another name replaces it and drops the old one's
		// images.
		if (shared == null || !shared.name.equals(params.name)) {
			shared = new ImageCache(params);
		}
		return shared;
	}

	Bitmap get(String url) {
		return memCache.get(url);
	}

	void put(String url, Bitmap bitmap) {
		memCache.put(url, bitmap);
	}

	/** The name of a cache and the share of the app's memory it may take. */
	public static final class ImageCacheParams {
		final String name;
		float memCacheSizePercent = 0.1f;

		public ImageCacheParams(Context context, String name) {
			this.name = name;
		}

		/** @param percent between 0.01 and 0.8 */
		public void setMemCacheSizePercent(float percent) {
			memCacheSizePercent = Math.min(Math.max(percent, 0.01f), 0.8f);
		}
	}
}
