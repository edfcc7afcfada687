/*
 * Loads images named by a URI string into ImageViews. A hit in the memory cache is set at once;
 * otherwise a two-thread pool decodes a scaled-down copy, caches it and posts it to the main
 * thread. mViews records the URI each view was last asked to show. A result is applied only if
 * that entry still matches, so a reused view does not get the image of an earlier request. One
 * instance is shared through getInstance.
 */
package com.cyrolio.myStyleDiary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads file, content and http(s) images off the main thread, scaled down and cached, and sets
 * each on its view unless the view was bound to another image meanwhile.
 */
public class ImageManager {

	/**
	 * Target for the longer side; load keeps halving while the result would still be at least this
	 * large.
	 */
	private static final int MAX_SIDE = 512;
	private static ImageManager sInstance;

	private final Context mContext;
	/**
	 * Holds at most 32 bitmaps whatever their size, since sizeOf is not overridden and each entry
	 * counts as one.
	 */
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(32);
	/**
	 * Weak keys, so this map does not keep views alive.
	 */
	private final Map<ImageView, String> mViews = new WeakHashMap<ImageView, String>();
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private ImageManager(Context context) {
		mContext = context;
	}

	public static synchronized ImageManager getInstance(Context context) {
		if (sInstance == null) {
			// The application context is kept, so the shared instance does not hold on to an
			// Activity.
			sInstance = new ImageManager(context.getApplicationContext());
		}
		return sInstance;
	}

	public void displayImage(final String uri, final ImageView view) {
		mViews.put(view, uri);
		Bitmap cached = uri == null ? null : mCache.get(uri);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		// The old image is cleared, so the view stays empty while loading or when uri is null.
		view.setImageDrawable(null);
		if (uri == null) return;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(uri);
				// A failed load leaves the view empty and caches nothing, so the next request for
				// this uri tries again.
				if (bitmap == null) return;
				mCache.put(uri, bitmap);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Only applied if the view has not been rebound to another uri meanwhile.
						if (uri.equals(mViews.get(view))) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap load(String uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass reads only the width and height; it uses up the stream, so the uri is
			// opened again for the real decode.
			options.inJustDecodeBounds = true;
			InputStream in = open(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			options.inSampleSize = 1;
			// Example: 3000x2000 gives 3000/2 >= 512, so 2; 3000/4 >= 512, so 4; 3000/8 = 375
			// stops, and the result is about 750x500.
			while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			in = open(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private InputStream open(String uri) throws IOException {
		Uri parsed = Uri.parse(uri);
		String scheme = parsed.getScheme();
		if ("http".equals(scheme) || "https".equals(scheme)) {
			URLConnection connection = new URL(uri).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(15000);
			return connection.getInputStream();
		}
		if ("content".equals(scheme)) {
			return mContext.getContentResolver().openInputStream(parsed);
		}
		// A string without a scheme is used as a plain file path; any other scheme, such as file,
		// uses the parsed path.
		return new FileInputStream(scheme == null ? uri : parsed.getPath());
	}
}
