package com.dalvonix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Shared helpers: toasts, text checks, HTTP GETs and the picture cache in the app's private files.
 */
public class DalvonixUtils {

	public static void tolMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void tolMessage(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static boolean isNull(String text) {
		// Only null and "" count as empty; "  " does not.
		return text == null || text.length() == 0;
	}

	public static boolean isNotNull(String text) {
		return !isNull(text);
	}

	/**
	 * Opens a GET on url with the app's agent; null when the URL is bad, the request fails or the
	 * answer is not 200.
	 */
	public static InputStream httpGetIS(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (DalvonixBaseApplication.AGENT != null) {
				conn.setRequestProperty("User-Agent", DalvonixBaseApplication.AGENT);
			}
			// Connect waits 15 s and reading waits 30 s. A timeout surfaces as an exception, which
			// is logged and gives null.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// getResponseCode sends the request.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			// The caller owns this stream and must close it; readAll does.
			return conn.getInputStream();
		} catch (Exception e) {
			AWLog.e("get " + url + " err:" + e.getMessage());
			return null;
		}
	}

	/**
	 * The body of a GET on url as UTF-8 text, or null on any failure.
	 */
	public static String httpGetString(String url) {
		InputStream is = httpGetIS(url);
		if (is == null) {
			return null;
		}
		try {
			return new String(readAll(is), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readAll(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end. 0 cannot occur with a non-empty buffer, so > 0 stops
			// only at the end.
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			// Closes the stream even when reading fails.
			is.close();
		}
	}

	/**
	 * Downloads the picture at url into the private files and returns it decoded, or null.
	 */
	public static Bitmap cacheImage(Context context, String url) {
		return cache(context, url, cacheName(url));
	}

	/**
	 * The cached picture of url, or null when it was never downloaded.
	 */
	public static Bitmap readImage(Context context, String url) {
		return read(context, cacheName(url));
	}

	/**
	 * As cacheImage, under a "cate_" name that the cache cleanups keep.
	 */
	public static Bitmap cacheCategoryImage(Context context, String url) {
		// The cache cleanup keeps every file whose name starts with "cate_"; plain picture names
		// get removed.
		return cache(context, url, "cate_" + cacheName(url));
	}

	public static Bitmap readCategoryImage(Context context, String url) {
		return read(context, "cate_" + cacheName(url));
	}

	/**
	 * Null or empty URLs give no name, so nothing is read or written for them.
	 */
	private static String cacheName(String url) {
		if (isNull(url)) {
			return null;
		}
		try {
			StringBuilder name = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))) {
				// "%02x" prints a byte as two hex digits, negatives included, so the 16 MD5 bytes
				// give 32 lowercase characters.
				name.append(String.format("%02x", b));
			}
			return name.toString();
		} catch (Exception e) {
			// The fallback is the decimal hashCode, possibly with a minus sign; two URLs can share
			// it.
			return String.valueOf(url.hashCode());
		}
	}

	private static Bitmap read(Context context, String name) {
		if (name == null) {
			return null;
		}
		// The same private files directory that openFileOutput writes to.
		File file = context.getFileStreamPath(name);
		// decodeFile gives null for a file that is not a picture.
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	private static Bitmap cache(Context context, String url, String name) {
		if (name == null) {
			return null;
		}
		InputStream is = httpGetIS(url);
		if (is == null) {
			return null;
		}
		try {
			// The whole body is read before the file is opened, so a download that fails midway
			// writes nothing. The catch still deletes any file already stored under this name.
			byte[] data = readAll(is);
			OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			out.write(data);
			out.close();
		} catch (IOException e) {
			context.deleteFile(name);
			return null;
		}
		// Decodes the stored file to check it. A stored answer that is not a picture is deleted,
		// so it is not served from the cache later.
		Bitmap bitmap = read(context, name);
		if (bitmap == null) {
			context.deleteFile(name);
		}
		return bitmap;
	}

	/**
	 * Writes the bitmap as a JPEG under the external storage and returns its path, or null.
	 */
	public static String writeBitmap2SDCard(Bitmap bitmap) {
		File dir = new File(Environment.getExternalStorageDirectory(), "wallpapers");
		// The mkdirs result is ignored. A missing directory shows up as a FileNotFoundException,
		// an IOException, on the next line.
		dir.mkdirs();
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		try {
			OutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return file.getAbsolutePath();
		} catch (IOException e) {
			AWLog.e("write sdcard err:" + e.getMessage());
			return null;
		}
	}
}
