/*
 * Holds one message's account, sender, subject, summary, link and date, and joins selected parts
 * into a single text for reading. getReadingText appends sender, date, subject and summary in that
 * fixed order, each part ending in ". ". It takes the prefix words and the summary length through
 * Settings and the date text through Utils.
 */
package com.ixrino.mail.reader.bo;

import android.content.Context;

import com.ixrino.mail.reader.C;
import com.ixrino.mail.reader.R;
import com.ixrino.mail.reader.activity.Settings;
import com.ixrino.mail.reader.util.Talker;
import com.ixrino.mail.reader.util.Utils;

import java.io.Serializable;
import java.util.Date;
import java.util.StringTokenizer;

public class MailEntry implements Serializable {

	private static final long serialVersionUID = -60800481369745403L;

	private String account;
	private String fromEmail;
	private String fromName;
	private String subject;
	private String summary;
	private String mailUrl;
	private Date created;

	public MailEntry(String account) {
		this.account = account;
	}

	public String getFromEmail() {
		return fromEmail;
	}

	public void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	@Override
	public String toString() {
		// Null fields appear as the text null, since string concatenation converts them.
		return "From: " + fromName + "\nMail ID: " + fromEmail + "\nSubject: "
				+ subject + "\nSummary: " + summary + "\nLink: " + mailUrl
				+ "\nDate: " + created;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	/**
	 * Returns up to wordCount words. Each word is followed by a space, and a null summary throws
	 * NullPointerException.
	 */
	public String getShortSummary(int wordCount) {
		// StringTokenizer splits on whitespace only, so punctuation stays attached; a summary of
		// "see you, soon" with wordCount 2 yields "see you, ".
		StringTokenizer t = new StringTokenizer(summary);
		int count = 0;
		StringBuffer buffer = new StringBuffer();
		while (count < wordCount && t.hasMoreTokens()) {
			buffer.append(t.nextToken() + " ");
			count++;
		}
		return buffer.toString();
	}

	public String getReadingText(final String languageCode,
			final Context context, boolean readDate, boolean readSender,
			boolean readSummary, boolean readSubject) {
		// When the language is not supported, each prefixed part starts with just a space, giving
		// " X. " for a sender name X instead of a preposition before it.
		final boolean langSupported = Utils.isLanguageSupported(languageCode);
		String textToRead = "";
		if (readSender) {
			textToRead += (langSupported ? Settings.getStringPref(
					C.PrefKey.READING_SENDER_PREPOSITION,
					R.string.reading_sender_preposition, context) : "")
					+ " " + getFromName() + ". ";
		}
		if (readDate) {
			// getCreated() must be non-null when readDate is true, or this throws
			// NullPointerException.
			textToRead += (langSupported ? Settings.getStringPref(
					C.PrefKey.READING_DATE_PREPOSITION,
					R.string.reading_date_preposition, context) : "")
					+ " "
					+ Utils.getDateText(getCreated().getTime(), context,
							Talker.getEngineLocale()) + ". ";
		}
		if (readSubject) {
			textToRead += (langSupported ? Settings.getStringPref(
					C.PrefKey.READING_SUBJECT,
					R.string.reading_subject, context) : "")
					+ " " + getSubject() + ". ";
		}
		// The summary gets no prefix word, and because getShortSummary leaves a trailing space it
		// ends as "word word . "; summary must be non-null here.
		if (readSummary) {
			// Summary length defaults to 10 words.
			textToRead += getShortSummary(Settings.getIntPref(
					C.PrefKey.SUMMARY_WORD_COUNT, C.DefValue.SUMMARY_WORD_COUNT_DEFAULT,
					context)) + ". ";
		}
		return textToRead;
	}

	public String getMailUrl() {
		return mailUrl;
	}

	public void setMailUrl(String mailUrl) {
		this.mailUrl = mailUrl;
	}

}
