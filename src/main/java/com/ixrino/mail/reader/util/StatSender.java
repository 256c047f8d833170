/*
 * Posts statistics as a URL-encoded form to a given URL and, when a send throws, retries every ten
 * minutes on a shared Handler until one succeeds. sendOnce stores its arguments in the instance on
 * failure, and senderRunnable reads them back for each retry through sendData.
 */
package com.ixrino.mail.reader.util;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ixrino.net.HttpRequest;
import com.ixrino.net.forms.FormField;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

public class StatSender {
	private static final String LOG_TAG = StatSender.class.getName();
	/**
	 * 10 * 60 * 1000 = 600000 ms, the ten-minute gap between retries.
	 */
	private static final long RECURR_SEND_MILIS = 10 * 60 * 1000;

	private static StatSender sender;
	private static Handler handler = new Handler();
	private List<FormField> fields;
	private String formUrl;

	public static StatSender getInstance() {
		if (sender == null) {
			sender = new StatSender();
		}
		return sender;
	}

	public void sendOnce(String formUrl, List<FormField> fields) {
		try {
			sendData(formUrl, fields);
		} catch (Exception e) {
			Log.e(LOG_TAG, "failed to send data: " + e.getMessage()
					+ ". Trying again in " + RECURR_SEND_MILIS);
			// A later failing call overwrites these, so only the newest arguments are retried.
			this.formUrl = formUrl;
			this.fields = fields;
			handler.postDelayed(senderRunnable, RECURR_SEND_MILIS);
		}
	}

	Runnable senderRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				sendData(formUrl, fields);
				// Drops any still-queued post of this runnable, ending the retry loop.
				handler.removeCallbacks(senderRunnable);
			} catch (Exception e) {
				handler.postDelayed(senderRunnable, RECURR_SEND_MILIS);
			}
		}
	};

	public String sendData(String formUrl, List<FormField> fields)
			throws Exception {
		String response = null;
		if (!TextUtils.isEmpty(formUrl)) {
			if (fields == null || fields.isEmpty()) {
				Log.e(LOG_TAG, "No form data to send.");
			} else {
				StringBuffer data = new StringBuffer();
				for (FormField formField : fields) {
					// Fields with ids a and b and data "x y" and "z" give the body a=x+y&b=z.
					data.append((data.length() != 0) ? "&" : "")
							.append(formField.getId())
							.append("=")
							.append(URLEncoder.encode(formField.getStatData(),
									"UTF-8"));
				}
				response = new HttpRequest().sendPost(formUrl, data.toString());
			}
		}
		return response;
	}
}
