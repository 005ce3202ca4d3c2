/*
 * Builds one RequestQueue and one ImageLoader on the application context and returns the same pair
 * to every caller sharing that application context. The loader first looks in an in-memory LRU
 * cache of bitmaps keyed by URL and otherwise fetches through the queue.
 */
package fr.volleycache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue and one image loader (with a memory cache of bitmaps) per application.
 */
public class VolleySingleton {

	private static VolleySingleton instance;
	private final Context context;
	private final RequestQueue requestQueue;
	private final ImageLoader imageLoader;

	private VolleySingleton(Context context) {
		this.context = context.getApplicationContext();
		requestQueue = Volley.newRequestQueue(this.context);
		imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
			// An LruCache without sizeOf counts entries, so at most 20 bitmaps are kept, and the
			// least recently used one is dropped first.
			private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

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

	public static synchronized VolleySingleton getInstance(Context context) {
		// A new pair replaces the stored one on the first call, or when the caller's application
		// context differs from the stored context.
		if (instance == null || instance.context != context.getApplicationContext()) {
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
