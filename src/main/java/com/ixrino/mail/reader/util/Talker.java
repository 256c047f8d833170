/*
 * Reads new mail aloud through the platform TextToSpeech engine, kept in one shared instance.
 * processMails starts a session on a mail list and speaks an intro with the first mail; each
 * utterance-completed callback then advances readingIdx and calls continueReading until the index
 * runs past the list, and next, previous, pause, resume and stop move or halt that index. speak
 * holds text back until onInit reports the engine ready, then applies replacements and pitch and
 * rate settings. State changes, mail details and init results go out as broadcasts, and the music
 * stream is set to a stored reader volume while reading.
 */
package com.ixrino.mail.reader.util;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixrino.mail.reader.C;
import com.ixrino.mail.reader.R;
import com.ixrino.mail.reader.activity.Settings;
import com.ixrino.mail.reader.bo.Actions;
import com.ixrino.mail.reader.bo.Extras;
import com.ixrino.mail.reader.bo.MailEntry;
import com.ixrino.mail.reader.bo.ReplaceStrings;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Talker implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
	private static final String LOG_TAG = Talker.class.getName();
	private static TextToSpeech tts;
	/**
	 * Engine, context and instance are static, so all callers share one engine; context is the one
	 * given when the instance was first created.
	 */
	private static Context context;
	private static Talker talker;
	private List<MailEntry> currentMails;
	private boolean isLangSupported;
	private int addedAccountsCount;
	private float pitch;
	private float speed;
	private boolean initialized = false;
	private boolean waitingToSpeak = false;
	private boolean paused = false;
	/**
	 * Set when speech is cut off on purpose, so the next completion callback does not advance
	 * readingIdx; that callback clears it again.
	 */
	private boolean stopSpeakingRequested = false;
	private boolean stopped = false;
	/**
	 * Text handed to speak before the engine was ready; onInit speaks it once initialization
	 * succeeds.
	 */
	private String waitingSpeech = "";
	private String currentSpeech = "";
	private String currentLang;
	/*** the TTS engine's Locale ***/
	private static Locale ttsLocale;
	/**
	 * -1 means no session; after the last mail completes it equals currentMails.size(), which
	 * continueReading treats as finished.
	 */
	private int readingIdx = -1;
	private String lastAccount = "";
	private String currentAccount = "";
	private static AudioManager audioManager;
	private static int volumeBeforeReading;
	private static int readerVolume;
	private static boolean readingVolumeSet = false;

	public static Talker getInstance() {
		return talker;
	}

	public static Talker getInstance(Context contextToSet) {
		return getInstance(contextToSet, false);
	}

	public static Talker getInstanceAndInitialize(Context contextToSet) {
		return getInstance(contextToSet, true);
	}

	/**
	 * Later callers' contexts are ignored; with init true the engine is rebuilt even if one is
	 * already running.
	 */
	private static Talker getInstance(Context contextToSet, boolean init) {
		if (talker == null) {
			talker = new Talker();
			context = contextToSet;
		}
		if (init) {
			talker.init();
		}
		return talker;
	}

	public void requestInit() {
		// initialized turns true only in onInit, so a second call before that callback starts yet
		// another engine.
		if (!initialized) {
			init();
		}
	}

	private void init() {
		debugLog("* talker init");
		// Passing the singleton as listener means onInit and utterance callbacks always reach the
		// shared instance. An engine still bound from an earlier init is shut down first.
		if (tts != null) {
			tts.shutdown();
		}
		tts = new TextToSpeech(context, talker);
		debugLog("tts: " + tts);
		tts.setOnUtteranceCompletedListener(talker);
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
	}

	public void release() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		tts = null;
		initialized = false;
		debugLog("TTS engine stopped and shut down");
	}

	public void onInit(int status) {
		debugLog("on init listener, status: " + status);
		Intent initIntent = new Intent(Actions.TTS_ENGINE_INIT);
		switch (status) {
		case TextToSpeech.SUCCESS:
			// The locale is read here, so getEngineLocale and getCurrentLang reflect the engine's
			// language as of the last successful init.
			ttsLocale = tts.getLanguage();
			debugLog("ttsLocale: " + ttsLocale);
			debugLog("tts: " + tts + ", language:"
					+ ((tts.getLanguage() != null) ? tts.getLanguage()
							.getLanguage() : "null!"));
			initialized = true;
			initIntent.putExtra(Extras.TTS_LANGUAGE_CODE,
					(ttsLocale != null) ? tts.getLanguage().getLanguage()
							: Locale.getDefault().getLanguage());
			// Completes a speak call that arrived before the engine was ready; speak clears the
			// waiting text afterwards.
			if (waitingToSpeak && !TextUtils.isEmpty(waitingSpeech)) {
				speak(waitingSpeech);
			}
			break;
		case TextToSpeech.ERROR:
			Toast.makeText(context, "TTS init error", Toast.LENGTH_LONG).show();
			// release clears initialized, so the broadcast below reports failure and a later speak
			// tries a fresh engine.
			release();
			break;
		default:
			break;
		}
		initIntent.putExtra(Extras.TTS_ENGINE_INIT_RESULT, initialized);
		context.sendBroadcast(new Intent(initIntent));
	}

	public void speak(String textToSpeak) {
		debugLog("-> speak");
		// Only the latest text is kept: a second call before onInit replaces waitingSpeech and
		// also starts another init.
		if (!initialized) {
			debugLog("talker not initialized! running init()");
			init();
			waitingToSpeak = true;
			waitingSpeech = textToSpeak;
		} else {
			if (ReaderUtils.premiumFeaturesAvailable(context)) {
				textToSpeak = applyReplacements(textToSpeak);
			}
			debugLog("speak: setting params");
			// Pitch and rate are stored as strings and parsed on every call, so a changed setting
			// takes effect with the next utterance.
			pitch = Float.parseFloat(Settings.getStringPref(
					C.PrefKey.SPEECH_PITCH, C.DefValue.SPEECH_PITCH, context));
			speed = Float.parseFloat(Settings.getStringPref(
					C.PrefKey.SPEECH_SPEED, C.DefValue.SPEECH_SPEED, context));
			try {
				currentSpeech = textToSpeak;
				HashMap<String, String> params = new HashMap<String, String>(1);
				// The legacy completion listener is only called for utterances that carry an id;
				// every utterance shares this one and onUtteranceCompleted ignores it.
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
						"108");
				tts.setOnUtteranceCompletedListener(this);
				tts.setPitch(pitch);
				tts.setSpeechRate(speed);
				debugLog("speak: params set.");
				debugLog("speaking starts NOW : " + textToSpeak);
				// QUEUE_FLUSH drops whatever is speaking or queued, so each call replaces the
				// previous utterance.
				tts.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, params);
			} catch (Exception e) {
				Toast.makeText(context, "cannot speak.." + e.getMessage(),
						Toast.LENGTH_LONG).show();
				returnVolumeSetting();
			}
			// Runs after the try block, so the text is stored even when speaking threw.
			Settings.setStringPref(C.PrefKey.LAST_READING_TEXT, textToSpeak,
					context);
			waitingToSpeak = false;
			waitingSpeech = "";
		}
	}

	private String applyReplacements(String text) {
		ReplaceStrings replacements = ReaderUtils.getReplaceStrings(context);
		if (replacements != null && replacements.hasReplacements()) {
			for (ReplaceStrings.StringCouple couple : replacements.getReplaceStrings()) {
				// Originals and replacements are taken as plain text, and each replacement runs on
				// the output of the previous one.
				text = text.replace(couple.getOriginal(),
						couple.getReplacement());
			}
		} else {
			debugLog("replacements are empty.");
		}
		return text;
	}

	public boolean canResume() {
		// True only after pauseReading with mails still loaded; stopReading clears the list, so a
		// stopped session cannot resume.
		return paused && currentMails != null && !currentMails.isEmpty();
	}

	public void stopReading() {
		paused = false;
		stopped = true;
		// currentMails is the list given to processMails, not a copy, so this empties the caller's
		// list; processMails must have set it first.
		currentMails.clear();
		readingIdx = -1;
		if (tts != null && tts.isSpeaking()) {
			tts.stop();
		}
		sendReadingStateBroadcast(Actions.Extras.READING_STATE_STOPPED);
		returnVolumeSetting();
	}

	public void processMails(List<MailEntry> mails) {
		if (mails == null || mails.size() == 0) {
			Log.e(LOG_TAG, "Error creating mail speech. Items empty.");
		} else {
			if (tts != null && tts.isSpeaking()) {
				tts.stop();
			}
			paused = false;
			stopped = false;
			currentLang = getCurrentLang();
			currentMails = mails;
			isLangSupported = Utils.isLanguageSupported(currentLang);
			addedAccountsCount = ReaderUtils.getAccounts(context).length;
			// Captured before setReadingVolume changes the stream, so returnVolumeSetting can put
			// the pre-reading level back.
			volumeBeforeReading = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			setReadingVolume();
			checkTTSLangChange(context);

			StringBuffer speechBuffer = new StringBuffer();
			// For three mails the intro is "3 " plus the reading_new_emails string and ". "; a
			// single mail gets the reading_new_email string alone.
			speechBuffer
					.append((currentMails.size() > 1) ? currentMails.size()
							+ " "
							+ context.getString(R.string.reading_new_emails)
							+ ". " : context
							.getString(R.string.reading_new_email) + ". ");
			// The first account is named only when more than one account is set up;
			// continueReading names later ones when the account changes.
			if (addedAccountsCount > 1) {
				speechBuffer.append(getAccountSpeech(currentMails.get(0)
						.getAccount(), isLangSupported));
			}
			lastAccount = currentMails.get(0).getAccount();
			readingIdx = 0;
			speechBuffer.append(getMailSpeech(currentMails.get(readingIdx),
					currentLang));
			speak(speechBuffer.toString());
			Intent startIntent = new Intent(Actions.READING_STATE);
			startIntent.replaceExtras(getReadingDetailsIntent().getExtras());
			startIntent.putExtra(Actions.Extras.READING_STATE_STARTED, true);
			sendReadingStateBroadcast(startIntent);
		}
	}

	public void readNext() {
		// At the last mail nothing happens and index, speech and flags stay as they were;
		// readPrevious likewise ignores index 0.
		if (readingIdx < currentMails.size() - 1) {
			paused = false;
			stopSpeakingOnRequest();
			continueReading(++readingIdx);
		}
	}

	public void readPrevious() {
		if (readingIdx > 0) {
			paused = false;
			stopSpeakingOnRequest();
			continueReading(--readingIdx);
		}
	}

	private void stopSpeakingOnRequest() {
		// The flag makes the next completion callback skip its advance, so the index set by
		// readNext or readPrevious is not moved again.
		stopSpeakingRequested = true;
		if (tts != null && tts.isSpeaking()) {
			tts.stop();
		}
	}

	private boolean continueReading() {
		return continueReading(readingIdx);
	}

	private boolean continueReading(int atIndex) {
		debugLog("-> continueReading");
		debugLog("reading index:" + readingIdx);
		debugLog("currentMails size: " + currentMails.size());
		debugLog("paused / stopped : " + paused + " / " + stopped);
		boolean readingNext = false;
		// Callers update readingIdx before calling; an index off the list, or a paused or stopped
		// session, ends reading with a finished broadcast and the volume handed back.
		if (readingIdx >= currentMails.size() || readingIdx <= -1 || paused
				|| stopped) {
			debugLog("continue reading not available. finishing.");
			sendReadingStateBroadcast(Actions.Extras.READING_STATE_FINISHED);
			returnVolumeSetting();
		} else {
			currentAccount = currentMails.get(readingIdx).getAccount();
			// With mails from accounts A, A and B, index 2 differs from lastAccount A, so B's
			// account speech precedes the mail text.
			if (!TextUtils.isEmpty(lastAccount)
					&& !lastAccount.equals(currentAccount)) {
				speak(getAccountSpeech(currentAccount, isLangSupported) + " "
						+ getMailSpeech(currentMails.get(readingIdx), currentLang));
			} else {
				speak(getMailSpeech(currentMails.get(readingIdx), currentLang));
			}
			lastAccount = currentMails.get(readingIdx).getAccount();
			readingNext = true;
			sendReadingStateBroadcast(getReadingDetailsIntent());
		}
		return readingNext;
	}

	public void pauseReading() {
		paused = true;
		// Resume rereads the mail at readingIdx from its start, as no position inside an utterance
		// is kept.
		stopSpeakingRequested = true;
		if (tts != null && tts.isSpeaking()) {
			tts.stop();
		}
		sendReadingStateBroadcast(Actions.Extras.READING_STATE_PAUSED);
		returnVolumeSetting();
	}

	public void resumeReading() {
		paused = false;
		stopSpeakingRequested = false;
		// Volume is raised and the resumed state sent only when a mail is actually spoken;
		// otherwise continueReading already sent finished.
		if (continueReading()) {
			setReadingVolume();
			sendReadingStateBroadcast(Actions.Extras.READING_STATE_RESUMED);
		}
	}

	private void sendReadingStateBroadcast(String stateExtra) {
		Intent speechCompletedIntent = new Intent(Actions.READING_STATE);
		speechCompletedIntent.putExtra(stateExtra, true);
		speechCompletedIntent.setPackage(context.getPackageName());
		context.sendBroadcast(speechCompletedIntent);
	}

	private void sendReadingStateBroadcast(Intent intent) {
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	private Intent getReadingDetailsIntent() {
		Intent readingState = new Intent(Actions.READING_STATE);
		readingState.putExtra(Actions.Extras.READING_DETAILS, true);
		// With readingIdx 0 of three mails: next true, previous false, count 3, index 1, since the
		// index extra is one-based.
		readingState.putExtra(Actions.Extras.READING_NEXT_POSSIBLE, (readingIdx < currentMails.size() - 1));
		readingState.putExtra(Actions.Extras.READING_PREVIOUS_POSSIBLE, (readingIdx > 0));
		readingState.putExtra(Actions.Extras.READING_MAIL_COUNT, currentMails.size());
		readingState.putExtra(Actions.Extras.READING_INDEX, readingIdx + 1);
		if (readingIdx >= 0 && readingIdx < currentMails.size()) {
			readingState.putExtra(Actions.Extras.MAIL_ENTRY, currentMails.get(readingIdx));
		}
		return readingState;
	}

	public void onUtteranceCompleted(String utteranceId) {
		debugLog("-> onUtteranceCompleted");
		debugLog("Talker is talking: " + isReading());
		// When a mail finishes, readingIdx steps forward and continueReading speaks the next mail
		// or, past the end, sends finished.
		if (!paused && !stopped) {
			if (currentMails != null && readingIdx < currentMails.size()) {
				if (!stopSpeakingRequested) {
					++readingIdx;
					continueReading(readingIdx);
				}
				stopSpeakingRequested = false;
			} else if (!waitingSpeech.isEmpty()) {
				speak(waitingSpeech);
				currentSpeech = waitingSpeech;
			} else {
				currentSpeech = "";
			}
		}
	}

	public boolean isReading() {
		return tts != null && tts.isSpeaking();
	}

	public static String getCurrentLang() {
		return (getEngineLocale() != null) ? getEngineLocale().getLanguage()
				: Locale.getDefault().getLanguage();
	}

	public static Locale getEngineLocale() {
		return (ttsLocale != null) ? ttsLocale : Locale.getDefault();
	}

	public String getCurrentSpeech() {
		return currentSpeech;
	}

	/**
	 * Builds the whole batch as one string without touching the session's index or mail list;
	 * returns an empty string for no mails or a null context.
	 */
	public String getMailTextToSpeak(String[] accounts,
			List<MailEntry> mailsToSpeak, Context ctx) {
		String speechResult = "";
		if (mailsToSpeak == null || mailsToSpeak.size() == 0 || ctx == null) {
			Log.e(LOG_TAG,
					"Error creating mail speech. Items empty or context null.");
		} else {
			String lang = getCurrentLang();
			boolean langSupported = Utils.isLanguageSupported(lang);

			StringBuffer speak = new StringBuffer();

			checkTTSLangChange(ctx);

			// append total mail count, if more than 1 mail
			speak.append((mailsToSpeak.size() > 1) ? mailsToSpeak.size() + " "
					+ ctx.getString(R.string.reading_new_emails) + ". "
					: ctx.getString(R.string.reading_new_email) + ". ");

			// read details of all new mails
			boolean speakDate = Settings.getBooleanPref(C.PrefKey.READ_DATE,
					C.DefValue.READ_DATE_DEFAULT, ctx);
			boolean speakFromAddr = Settings.getBooleanPref(
					C.PrefKey.READ_SENDER, C.DefValue.READ_SENDER_DEFAULT, ctx);
			boolean speakSummary = Settings.getBooleanPref(
					C.PrefKey.READ_SUMMARY, C.DefValue.READ_SUMMARY_DEFAULT, ctx);
			boolean speakSubject = Settings.getBooleanPref(
					C.PrefKey.READ_SUBJECT, C.DefValue.READ_SUBJECT_DEFAULT, ctx);

			// Local variable hiding the field, so building this text leaves the session's
			// lastAccount alone.
			String lastAccount = "";
			for (MailEntry mail : mailsToSpeak) {
				// tell the account name if more than 1 accounts added
				if (accounts.length > 1 && !lastAccount.equals(mail.getAccount())) {
					lastAccount = getNameFromEmail(mail.getAccount());
					debugLog("more accounts.. now:" + lastAccount);
					speak.append((langSupported ? Settings.getStringPref(
							C.PrefKey.READING_ACCOUNT, R.string.reading_account, ctx) : "")
							+ " " + lastAccount + ". ");
				}
				// append message text, date, sender...
				speak.append(mail.getReadingText(lang, ctx, speakDate,
						speakFromAddr, speakSummary, speakSubject));
				lastAccount = mail.getAccount();
			}
			speechResult = speak.toString();
		}
		return speechResult;
	}

	private static String getNameFromEmail(String email) {
		// Returns the text before the first '@', "ab" for "ab@cd"; an address without '@' makes
		// indexOf return -1 and substring throw.
		return email.substring(0, email.indexOf("@"));
	}

	private String getAccountSpeech(String mailAddress, boolean langSupported) {
		// The configured account prefix is used only for supported languages; otherwise the result
		// starts with a space before the name.
		return (langSupported ? Settings.getStringPref(
				C.PrefKey.READING_ACCOUNT, R.string.reading_account,
				context) : "")
				+ " " + getNameFromEmail(mailAddress) + ". ";
	}

	private String getMailSpeech(MailEntry mail, String lang) {
		String readingText = "";
		if (mail != null) {
			boolean speakDate = Settings.getBooleanPref(C.PrefKey.READ_DATE,
					C.DefValue.READ_DATE_DEFAULT, context);
			boolean speakFromAddr = Settings.getBooleanPref(
					C.PrefKey.READ_SENDER, C.DefValue.READ_SENDER_DEFAULT, context);
			boolean speakSummary = Settings.getBooleanPref(
					C.PrefKey.READ_SUMMARY, C.DefValue.READ_SUMMARY_DEFAULT, context);
			boolean speakSubject = Settings.getBooleanPref(
					C.PrefKey.READ_SUBJECT, C.DefValue.READ_SUBJECT_DEFAULT, context);

			readingText = mail.getReadingText(lang, context, speakDate,
					speakFromAddr, speakSummary, speakSubject);
		}
		return readingText;
	}

	private static void setReadingVolume() {
		// Default is half the maximum by integer division: a maximum of 15 gives 7.
		readerVolume = Settings.getIntPref(C.PrefKey.READER_VOLUME,
				Math.round(audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2),
				context);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, readerVolume,
				0);
		readingVolumeSet = true;
	}

	private static void returnVolumeSetting() {
		// Runs once per setReadingVolume, so a stop after a pause or after the end of reading does
		// not take the restored device volume for the reader volume.
		if (!readingVolumeSet) {
			return;
		}
		readingVolumeSet = false;
		int volumeAfterReading = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		// A level other than readerVolume means the user adjusted it while reading, so it stays
		// and is saved, e.g. 7 raised to 10 stores 10; otherwise the pre-reading level returns.
		if (volumeAfterReading != readerVolume) {
			Settings.setIntPref(C.PrefKey.READER_VOLUME, volumeAfterReading,
					context);
		} else {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					volumeBeforeReading, 0);
		}
	}

	/**
	 * Saves the current engine language when it differs from the stored one and reports whether it
	 * did; both callers ignore the result.
	 */
	private static boolean checkTTSLangChange(Context ctx) {
		boolean langChanged = false;
		String lang = getCurrentLang();
		String lastTTSEngineLang = Settings.getStringPref(
				R.string.LAST_TTS_LANG, "", ctx);
		if (!lang.equals(lastTTSEngineLang)) {
			Settings.setStringPref(C.PrefKey.LAST_TTS_LANG, lang, ctx);
			langChanged = true;
		}
		return langChanged;
	}

	private void debugLog(String msg) {
		if (C.debugMode) {
			Log.d(LOG_TAG, msg);
		}
	}
}
