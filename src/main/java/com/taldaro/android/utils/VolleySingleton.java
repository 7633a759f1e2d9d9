/*
 * Lazily created process-wide holder of one Volley request queue and an image loader built on that
 * queue, with a small in-memory bitmap cache keyed by URL.
 */
package com.taldaro.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One request queue and image loader for the whole process, built on the application context.
 */
public class VolleySingleton {

	/**
	 * Created on the first call to getInstance and kept for the rest of the process.
	 */
	private static VolleySingleton instance;
	private final RequestQueue requestQueue;
	private final ImageLoader imageLoader;

	private VolleySingleton(Context context) {
		// Using the application context means the queue holds no reference to an activity.
		requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
			// sizeOf is not overridden, so the limit of 10 counts entries rather than bytes and
			// the cache holds at most ten bitmaps.
			private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(10);

			@Override
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});
	}

	/**
	 * Synchronized so that two threads calling first at the same time build only one instance, and
	 * only the first caller's context is used.
	 */
	public static synchronized VolleySingleton getInstance(Context context) {
		if (instance == null) {
			instance = new VolleySingleton(context);
		}
		return instance;
	}

	public RequestQueue getRequestQueue() {
		return requestQueue;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}
}
