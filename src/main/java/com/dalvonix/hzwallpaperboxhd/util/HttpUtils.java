/*
 * Sends POST requests and returns the server's answer as UTF-8 text. postOperateLog sends a plain
 * text body, and uploadImage builds a multipart form in memory; both hand their bytes to post. Any
 * IOException, including an unsupported encoding, or any answer other than 200 ends in null.
 */
package com.dalvonix.hzwallpaperboxhd.util;

import android.graphics.Bitmap;

import com.dalvonix.lib.AWLog;
import com.dalvonix.lib.DalvonixUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	/**
	 * Separates the parts of the form; it must not occur inside any field value or in the JPEG
	 * bytes.
	 */
	private static final String BOUNDARY = "----DalvonixFormBoundary";

	/**
	 * Posts the log records as UTF-8 text; returns the answer text, or null on failure.
	 */
	public static String postOperateLog(String url, String logs) {
		try {
			return post(url, "text/plain; charset=UTF-8", logs.getBytes("UTF-8"));
		} catch (IOException e) {
			AWLog.e("post log err:" + e.getMessage());
			return null;
		}
	}

	/**
	 * Posts a multipart form with the text fields and the bitmap as a JPEG file "image"; returns
	 * the answer text, or null on failure.
	 */
	public static String uploadImage(String url, String email, String description, String source, String tags,
			Bitmap bitmap) {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			field(body, "email", email);
			field(body, "description", description);
			field(body, "source", source);
			field(body, "tags", tags);
			body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"upload.jpg\"\r\n"
					+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			// The image bytes go straight into the same buffer after their part header, as JPEG at
			// quality 90, so the whole body is known before sending.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, body);
			// The closing delimiter adds two dashes after the boundary, which ends the form.
			body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			return post(url, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
		} catch (IOException e) {
			AWLog.e("upload err:" + e.getMessage());
			return null;
		}
	}

	/**
	 * Writes one text part; a null value becomes an empty part rather than the text null.
	 */
	private static void field(ByteArrayOutputStream body, String name, String value) throws IOException {
		body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
				+ (value == null ? "" : value) + "\r\n").getBytes("UTF-8"));
	}

	private static String post(String url, String contentType, byte[] data) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", contentType);
		// Sends data.length as the length and streams without buffering; this call must come
		// before getOutputStream.
		conn.setFixedLengthStreamingMode(data.length);
		OutputStream out = conn.getOutputStream();
		out.write(data);
		out.close();
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			return null;
		}
		return new String(DalvonixUtils.readAll(conn.getInputStream()), "UTF-8");
	}
}
