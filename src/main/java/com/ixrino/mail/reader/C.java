/*
 * Holds app-wide constants: preference key names, default values and one mutable debug flag.
 * PrefKey strings name entries in the shared preference store. DefValue gives fallbacks for some
 * of those entries, plus check intervals. debugMode is flipped at run time by the About screen's
 * hidden logo-tap sequence.
 */
package com.ixrino.mail.reader;

public class C {
	/**
	 * Each constant's value equals its own name, so the stored key is exactly the identifier.
	 * Changing a value would leave data already saved under the old key unread.
	 */
	public class PrefKey {
		public static final String CALIBRATION_OVER = "CALIBRATION_OVER";
		public static final String MAIL_CHECK_FREQ = "MAIL_CHECK_FREQ";
		public static final String SHOW_CONTROL_PANEL = "SHOW_CONTROL_PANEL";
		public static final String SHOW_SMS_POPUP = "SHOW_SMS_POPUP";
		public static final String READER_VOLUME = "READER_VOLUME";
		public static final String SPEECH_PITCH = "SPEECH_PITCH";
		public static final String SPEECH_SPEED = "SPEECH_SPEED";

		public static final String LAST_EMAIL_READ = "LAST_EMAIL_READ";
		public static final String LAST_EMAILS = "LAST_EMAILS";
		public static final String CONTROL_PANEL_LASTPOS_X = "CONTROL_PANEL_LASTPOS_X";
		public static final String CONTROL_PANEL_LASTPOS_Y = "CONTROL_PANEL_LASTPOS_Y";


		public static final String INSTALL_TIME_MILIS = "INSTALL_TIME_MILIS";
		
		public static final String READING_TIME_PREPOSITION = "READING_TIME_PREPOSITION";
		public static final String READING_DATE_PREPOSITION = "READING_DATE_PREPOSITION";
		public static final String READING_SENDER_PREPOSITION = "READING_SENDER_PREPOSITION";
		public static final String READING_NEW_EMAIL = "READING_NEW_EMAIL";
		public static final String READING_NEW_EMAILS = "READING_NEW_EMAILS";
		public static final String READING_SUBJECT = "READING_SUBJECT";
		public static final String READING_BATTERY = "READING_BATTERY";
		public static final String READING_PERCENT = "READING_PERCENT";
		public static final String READING_LEVEL_FULL = "READING_LEVEL_FULL";
		public static final String READING_LEVEL_LOW = "READING_LEVEL_LOW";
		public static final String READING_ACCOUNT = "READING_ACCOUNT";

		public static final String REPLACEMENTS = "REPLACEMENTS";

		public static final String TEXT_NEW_SMS = "TEXT_NEW_SMS";

		public static final String LAST_TTS_LANG = "LAST_TTS_LANG";
		public static final String IS_PREMIUM = "IS_PREMIUM";

		public static final String STATS_FIRST_SENT = "STATS_FIRST_SENT";
		public static final String TRIAL_EXPIRATION_SHOWED = "TRIAL_EXPIRATION_SHOWED";
		public static final String TIP_CONTROL_PANEL_SHOWED = "TIP_CONTROL_PANEL_SHOWED";
		public static final String FIRST_SHAKE_MODE_OVER = "FIRST_SHAKE_MODE_OVER";

		public static final String GOOGLE_ACCOUNTS = "GOOGLE_ACCOUNTS";
		public static final String SUMMARY_WORD_COUNT = "SUMMARY_WORD_COUNT";
		public static final String OPTION_SMS_SENDER = "OPTION_SMS_SENDER";
		public static final String OPTION_SMS_DATE = "OPTION_SMS_DATE";
		public static final String OPTION_SMS_TIME = "OPTION_SMS_TIME";
		public static final String OPTION_SMS_NUMBER = "OPTION_SMS_NUMBER";
		public static final String OPTION_SMS_TEXT = "OPTION_SMS_TEXT";
		public static final String READ_ADDRESS = "READ_ADDRESS";
		public static final String SHOW_PAUSE_NOTIFICATION = "SHOW_PAUSE_NOTIFICATION";
		public static final String READ_SUMMARY = "READ_SUMMARY";
		public static final String READ_SENDER = "READ_SENDER";
		public static final String READ_DATE = "READ_DATE";
		public static final String READ_SUBJECT = "READ_SUBJECT";
		public static final String LAST_READING_TEXT = "LAST_READING_TEXT";		
		public static final String MAIL_FEED_URL = "MAIL_FEED_URL";
	}

	/**
	 * Fallbacks are paired by name with PrefKey entries where one exists. The intervals are in
	 * milliseconds.
	 */
	public class DefValue {
		public static final int MAIL_CHECK_FREQ = 0;//off by default
		/**
		 * 5 * 60 * 1000 gives 300,000 ms. The low-battery interval below works out to 15 * 60 *
		 * 1000 = 900,000 ms.
		 */
		public static final int BATT_CHECK_FREQ = 1000 * 60 * 5;//5 mins
		public static final int BATT_LOW_CHECK_FREQ = 1000 * 60 * 15;//15 mins
		public static final int LAST_SHOWED_FEATURE = 0;
		public static final int SUMMARY_WORD_COUNT_DEFAULT = 10;
		/**
		 * The product is computed in int arithmetic and only then widened to long. 1000 * 3600 *
		 * 24 * 14 = 1,209,600,000, which stays below the int maximum of 2,147,483,647, so the
		 * value is exact. Past about 24 days the int product would wrap before widening.
		 */
		public static final long TRIAL_PERIOD_MILIS = 1000 * 3600 * 24 * 14;//14 days
		
		public static final boolean SWITCH_DATA = true;
		public static final boolean SWITCH_SMS = true;
		public static final boolean SWITCH_NETWORK = true;
		public static final boolean SWITCH_BATT = true;
		public static final boolean SWITCH_GMAIL = false;
		public static final boolean READ_SUBJECT_DEFAULT = true;
		public static final boolean READ_ADDRESS_DEFAULT = false;
		public static final boolean READ_SENDER_DEFAULT = true;
		public static final boolean READ_DATE_DEFAULT = false;
		public static final boolean READ_SUMMARY_DEFAULT = false;		
		/**
		 * Speed and pitch defaults are strings rather than floats, so callers have to parse them
		 * before any numeric use.
		 */
		public static final String SPEECH_SPEED = "1.0";
		public static final String SPEECH_PITCH = "1.0";
		public static final boolean SHOW_CONTROL_PANEL = true;
		public static final boolean SHOW_PAUSE_NOTIFICATION = true;
		public static final String MAIL_FEED_URL = "https://mail.google.com/mail/feed/atom";
	}

	/**
	 * Process-wide flag shared through this static field. It is not persisted, so it starts as
	 * false whenever the class is loaded afresh. AboutActivity toggles it from the logo click
	 * handler.
	 */
	public static boolean debugMode = false;
	
}
