/*
 * Collects string constants under fixed names so that senders and receivers match on the same
 * text. Top-level values carry the com.ixrino.mail.reader prefix, while the nested Extras holds
 * short unprefixed keys. Nothing here holds state, and each constant is a compile-time String, so
 * it is inlined wherever it is used.
 */
package com.ixrino.mail.reader.bo;

public class Actions {
	// service related
	public static final String SERVICE = "com.ixrino.mail.reader.SERVICE";
	public static final String READING_STATE = "com.ixrino.mail.reader.READING_STATE";
	// UI related
	public static final String UI = "com.ixrino.mail.reader.UI_ACTION";
	// Other
	public static final String TTS_ENGINE_INIT = "com.ixrino.mail.reader.ACTION_TTS_INIT";
	/**
	 * The value ends in START_READER rather than SWITCH_READER, so code comparing against a
	 * literal must use this value, and changing it breaks anything that matches the old text.
	 */
	public static final String SWITCH_READER = "com.ixrino.mail.reader.START_READER";
	public static final String TEST_REQUEST = "com.ixrino.mail.reader.ACTION_TEST_REQUEST";
	public static final String WELCOME = "com.ixrino.mail.reader.ACTION_WELCOME";

	/**
	 * Though this nested class is non-static, it may hold these static final Strings because they
	 * are compile-time constants. Inside Actions the name Extras means this class, but elsewhere
	 * in the package plain Extras resolves to the top-level bo.Extras, so these keys must be
	 * reached as Actions.Extras.
	 */
	public class Extras {
		/**
		 * Each key's value is exactly its constant name, so logs or stored values show the same
		 * text as the code.
		 */
		public static final String PAUSE_READING = "PAUSE_READING";
		public static final String RESUME_READING = "RESUME_READING";
		public static final String STOP_READING = "STOP_READING";
		public static final String READING_STATE_PAUSED = "READING_STATE_PAUSED";
		public static final String READING_STATE_FINISHED = "READING_STATE_FINISHED";
		public static final String READING_STATE_RESUMED = "READING_STATE_RESUMED";
		public static final String READING_STATE_STARTED = "READING_STATE_STARTED";
		public static final String READING_STATE_STOPPED = "READING_STATE_STOPPED";
		public static final String READING_MAIL_COUNT = "READING_MAIL_COUNT";
		public static final String READING_INDEX = "READING_INDEX";
		public static final String READING_NEXT_POSSIBLE = "READING_NEXT_POSSIBLE";
		public static final String READING_PREVIOUS_POSSIBLE = "READING_PREVIOUS_POSSIBLE";
		public static final String MAILCHECK_RUNNING = "MAILCHECK_RUNNING";
		public static final String MAILCHECK_FINISHED = "MAILCHECK_FINISHED";
		public static final String MAIL_ENTRY = "MAIL_ENTRY";
		public static final String MUTE_HOURS_CHANGED = "MUTE_HOURS_CHANGED";
		public static final String MAIL_CHECK_FREQ_CHANGED = "MAIL_CHECK_FREQ_CHANGED";
		public static final String SWITCH_MAIL = "SWITCH_MAIL";
		public static final String SWITCH_SMS = "SWITCH_SMS";
		public static final String SWITCH_BATTERY = "SWITCH_BATTERY";
		public static final String READING_DETAILS = "READING_DETAILS";
		public static final String MAIL_CHECK_FAILED = "MAIL_CHECK_FAILED";
		public static final String MAIL_NOTHING_NEW = "MAIL_NOTHING_NEW";
		public static final String SMS_SENDER = "SMS_SENDER";
		public static final String SMS_BODY = "SMS_BODY";
		public static final String SMS_TIMESTAMP = "SMS_TIMESTAMP";
		public static final String MAIL_CHECK_SKIPPED = "MAIL_CHECK_SKIPPED";
		public static final String RETRY_TTS_INIT = "RETRY_TTS_INIT";
		public static final String MAIL_CHECK_NOW = "MAIL_CHECK_NOW";
		public static final String MAIL_ACCOUNT_PICKED = "MAIL_ACCOUNT_PICKED";
		public static final String READ_NEXT = "READ_NEXT";
		public static final String READ_PREVIOUS = "READ_PREVIOUS";

	}
}
