/*
 * Runs a mail check for every account stored through ReaderUtils on a background thread. For each
 * account it gets an OAuth token from AccountManager, downloads the Atom feed from the configured
 * URL, parses the entries and keeps those issued after the account's stored last-read time. The
 * results go back to the main thread through mainHandler, where finishCheck broadcasts the outcome
 * on the service action, saves the new mails and passes them to the Talker. checkRunning lets one
 * check run at a time; checkNow sets it and finishCheck clears it.
 */
package com.ixrino.mail.reader.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import com.ixrino.mail.reader.C;
import com.ixrino.mail.reader.R;
import com.ixrino.mail.reader.activity.Settings;
import com.ixrino.mail.reader.bo.Actions;
import com.ixrino.mail.reader.bo.Emails;
import com.ixrino.mail.reader.bo.MailEntry;
import com.ixrino.mail.reader.bo.PeriodicChecker;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Checks the unread-mail Atom feed of every added account off the main thread, reads the mails
 * issued since the account's last read one and hands them to the Talker.
 */
public class GmailChecker extends PeriodicChecker {

	private static final String LOG_TAG = GmailChecker.class.getName();
	private static final String ACCOUNT_TYPE = "com.google";
	private static final String TOKEN_TYPE = "oauth2:https://mail.google.com/mail/feed/atom";
	/**
	 * Used for both the connect and the read timeout, 15 seconds each.
	 */
	private static final int TIMEOUT_MILIS = 15000;

	/**
	 * Created on the first request with the context given then; later calls return it unchanged.
	 */
	private static GmailChecker instance;
	private final Context context;
	/**
	 * Bound to the main looper, so finishCheck, and with it the reset of checkRunning, runs on the
	 * main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean checkRunning = false;

	private GmailChecker(Context context) {
		this.context = context;
	}

	public static GmailChecker getInstance(Context context) {
		if (instance == null) {
			instance = new GmailChecker(context);
		}
		return instance;
	}

	@Override
	protected void doCheck() {
		// A scheduled check takes the same path as a manual one, including the refusal while a
		// check runs.
		checkNow();
	}

	@Override
	protected void doOnCheckSkipped() {
		sendServiceBroadcast(new Intent().putExtra(Actions.Extras.MAIL_CHECK_SKIPPED, true));
	}

	/**
	 * Starts a check of every account; returns false without starting one while a check runs.
	 */
	public boolean checkNow() {
		if (checkRunning) {
			return false;
		}
		checkRunning = true;
		sendServiceBroadcast(new Intent().putExtra(Actions.Extras.MAILCHECK_RUNNING, true));
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<MailEntry> newMails = new ArrayList<MailEntry>();
				// Holds only the last failure. A failing account does not stop the others, whose
				// mails are still collected.
				String failure = null;
				String[] accounts = ReaderUtils.getAccounts(context);
				// With no accounts the check still finishes, and reports the no-account text as
				// its failure.
				if (accounts == null || accounts.length == 0) {
					failure = context.getString(R.string.toast_no_account_present);
				} else {
					for (String account : accounts) {
						try {
							newMails.addAll(checkAccount(account));
						} catch (Exception e) {
							Log.e(LOG_TAG, "mail check failed for " + account, e);
							// The reason reads as the account, a colon and the message, e.g.
							// "account: mail feed answered 401 Unauthorized".
							failure = account + ": " + e.getMessage();
						}
					}
				}
				final String failureReason = failure;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						finishCheck(newMails, failureReason);
					}
				});
			}
		}).start();
		return true;
	}

	private void finishCheck(List<MailEntry> newMails, String failureReason) {
		checkRunning = false;
		// A failure and the nothing-new notice exclude each other, while the finished notice is
		// sent in every case.
		if (failureReason != null) {
			sendServiceBroadcast(new Intent().putExtra(Actions.Extras.MAIL_CHECK_FAILED, failureReason));
		} else if (newMails.isEmpty()) {
			sendServiceBroadcast(new Intent().putExtra(Actions.Extras.MAIL_NOTHING_NEW, true));
		}
		sendServiceBroadcast(new Intent().putExtra(Actions.Extras.MAILCHECK_FINISHED, true));
		// Mails found alongside a failure from another account are still saved and read.
		if (!newMails.isEmpty()) {
			ReaderUtils.saveLastMails(context, new Emails(newMails));
			Talker.getInstance(context).processMails(newMails);
		}
	}

	/**
	 * Returns the account's mails issued after its last read one, oldest first, and moves the
	 * last read time to the newest of them.
	 */
	List<MailEntry> checkAccount(String account) throws Exception {
		// This call blocks, so it runs only on the worker thread started in checkNow. Passing true
		// makes the account manager notify the user on an auth failure instead of prompting and
		// waiting.
		String token = AccountManager.get(context).blockingGetAuthToken(
				new Account(account, ACCOUNT_TYPE), TOKEN_TYPE, true);
		if (token == null) {
			throw new IOException("no access token");
		}
		String feedUrl = Settings.getStringPref(C.PrefKey.MAIL_FEED_URL, C.DefValue.MAIL_FEED_URL, context);
		HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
		List<MailEntry> mails;
		try {
			connection.setConnectTimeout(TIMEOUT_MILIS);
			connection.setReadTimeout(TIMEOUT_MILIS);
			connection.setRequestProperty("Authorization", "Bearer " + token);
			int code = connection.getResponseCode();
			// Any status other than 200 fails the account, and its message goes into the failure
			// reason.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("mail feed answered " + code + " " + connection.getResponseMessage());
			}
			mails = parseFeed(account, connection.getInputStream());
		} finally {
			// The connection is released whether parsing succeeded or threw.
			connection.disconnect();
		}
		String lastReadKey = account + C.PrefKey.LAST_EMAIL_READ;
		// Stored per account. The default 0 makes every dated entry new on the first check.
		long lastRead = Settings.getLongPref(lastReadKey, 0L, context);
		List<MailEntry> newMails = new ArrayList<MailEntry>();
		long newest = lastRead;
		for (MailEntry mail : mails) {
			long issued = mail.getCreated().getTime();
			// Only strictly later entries count, so an entry at exactly the stored time is not
			// read again. Example: with 09:00 stored and feed entries at 10:00, 08:00 and 09:30 in
			// that order, the result is [09:30, 10:00] and newest is 10:00, because each kept
			// entry is inserted at the front.
			if (issued > lastRead) {
				newMails.add(0, mail);
				newest = Math.max(newest, issued);
			}
		}
		// Written even when nothing is new, which leaves the stored value as it was.
		Settings.setLongPref(lastReadKey, newest, context);
		return newMails;
	}

	/**
	 * Reads the feed's entries in feed order; an entry without a date is left out, a missing text
	 * field is read as empty.
	 */
	static List<MailEntry> parseFeed(String account, InputStream in)
			throws XmlPullParserException, IOException, ParseException {
		// mail is non-null only between an entry's start and end tags, so feed-level tags such as
		// the feed's own title are skipped.
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		List<MailEntry> mails = new ArrayList<MailEntry>();
		MailEntry mail = null;
		// Tells the author's name and email apart from other tags called name or email.
		boolean inAuthor = false;
		String issued = null, modified = null;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			String name = parser.getName();
			if (event == XmlPullParser.START_TAG) {
				if ("entry".equals(name)) {
					mail = new MailEntry(account);
					mail.setFromName("");
					mail.setFromEmail("");
					mail.setSubject("");
					mail.setSummary("");
					issued = null;
					modified = null;
				} else if (mail == null) {
					// continue goes straight to parser.next(), the loop's update step.
					continue;
				} else if ("author".equals(name)) {
					inAuthor = true;
				} else if ("link".equals(name)) {
					mail.setMailUrl(parser.getAttributeValue(null, "href"));
				} else if ("name".equals(name) && inAuthor) {
					mail.setFromName(parser.nextText());
				} else if ("email".equals(name) && inAuthor) {
					mail.setFromEmail(parser.nextText());
				} else if ("title".equals(name)) {
					mail.setSubject(parser.nextText());
				} else if ("summary".equals(name)) {
					mail.setSummary(parser.nextText());
				} else if ("issued".equals(name)) {
					issued = parser.nextText();
				} else if ("modified".equals(name)) {
					modified = parser.nextText();
				}
			} else if (event == XmlPullParser.END_TAG) {
				if ("author".equals(name)) {
					inAuthor = false;
				} else if ("entry".equals(name) && mail != null) {
					// issued wins over modified, and an entry with neither is dropped.
					String date = (issued != null) ? issued : modified;
					if (date != null) {
						// A date that doesn't match the pattern throws ParseException, which ends
						// the parse and fails the whole account.
						mail.setCreated(parseDate(date.trim()));
						mails.add(mail);
					}
					mail = null;
				}
			}
		}
		return mails;
	}

	private static Date parseDate(String date) throws ParseException {
		// Expects second precision with a literal trailing Z. Setting the zone to UTC makes that Z
		// count as UTC, and each call builds its own format.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(date);
	}

	private void sendServiceBroadcast(Intent intent) {
		intent.setAction(Actions.SERVICE);
		// Limits delivery to receivers in this app's package.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
