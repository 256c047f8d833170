/*
 * Sends a form-encoded POST with HttpURLConnection and reads the whole reply as UTF-8 text, with
 * 15-second connect and read timeouts.
 */
package com.ixrino.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP requests over HttpURLConnection.
 */
public class HttpRequest {

	private static final int TIMEOUT_MILIS = 15000;

	/**
	 * Posts a URL-encoded form body and returns the response text; a status of 400 or above
	 * throws IOException.
	 */
	public String sendPost(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILIS);
			connection.setReadTimeout(TIMEOUT_MILIS);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int code = connection.getResponseCode();
			// Any status of 400 or above throws with the code and message; lower codes return the
			// body.
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			return readAll(connection.getInputStream());
		} finally {
			// disconnect runs on both the success path and the error path.
			connection.disconnect();
		}
	}

	/**
	 * Copies 4096-byte chunks until read returns -1, then decodes all the bytes at once, so a
	 * multibyte character split across chunks still decodes whole.
	 */
	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int read;
		while ((read = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, read);
		}
		in.close();
		return buffer.toString("UTF-8");
	}
}
