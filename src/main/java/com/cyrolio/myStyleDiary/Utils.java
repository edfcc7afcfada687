package com.cyrolio.myStyleDiary;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Patterns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Utils {

	/**
	 * Returns the drawable named name (theme_*, frame_*, radio_<code> or a mood or weather code),
	 * or 0 when there is none.
	 */
	public static int getResourceId(String name) {
		try {
			// Reads the R.drawable field by name through reflection. Any failure, a missing field
			// included, gives 0.
			return R.drawable.class.getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The folder that keeps the outfit images; on external storage when there is one, so that
	 * other apps can read a shared image.
	 */
	public static File getFilesDir(Context context) {
		// This is null when external storage is not available.
		File dir = context.getExternalFilesDir(null);
		return dir != null ? dir : context.getFilesDir();
	}

	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		// The nested finally blocks close both streams even if the output cannot be opened or the
		// copy fails.
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				copyStream(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		// Neither stream is closed or flushed here; the caller owns both.
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Shares an image with its caption; a remote image is downloaded first.
	 */
	public static void share(Context context, Uri image, String caption) {
		String scheme = image.getScheme();
		// Remote images go through ShareImageDownloader; any other uri is shared as it is.
		if ("http".equals(scheme) || "https".equals(scheme)) {
			new ShareImageDownloader(context, caption).execute(image.toString());
		} else {
			doShare(context, image, caption);
		}
	}

	public static void doShare(Context context, Uri image, String caption) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("image/jpeg");
		send.putExtra(Intent.EXTRA_STREAM, image);
		send.putExtra(Intent.EXTRA_TEXT, caption);
		// The chooser has no title.
		context.startActivity(Intent.createChooser(send, null));
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// There is no active network when the info is null.
		return info != null && info.isConnected();
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Joins the values with the separator; null gives "".
	 */
	public static String join(List<String> values, String separator) {
		// For ["a", "b"] and ", " the result is "a, b". An empty list also gives "".
		if (values == null) return "";
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) joined.append(separator);
			joined.append(values.get(i));
		}
		return joined.toString();
	}
}
