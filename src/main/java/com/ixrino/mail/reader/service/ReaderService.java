/*
 * Runs in the background as the hub between the speech engine, mail checking and the reading UI.
 * Every broadcast it listens for (reading state, TTS init, UI actions, screen on/off, test
 * requests) goes through an IntentReceiver into onReceiveIntent, which dispatches on the action.
 * Reading-state events swap the pause and resume notifications and start or stop
 * ReaderControlsService. UI actions from the panel, the notifications or elsewhere drive the
 * talker and the mail checker. The talker and the running, TTS-ready and locale flags are static,
 * so static helpers can query or stop reading without binding. onDestroy undoes every registration
 * made in onCreate.
 */
package com.ixrino.mail.reader.service;

import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.ixrino.mail.reader.C;
import com.ixrino.mail.reader.R;
import com.ixrino.mail.reader.activity.Settings;
import com.ixrino.mail.reader.bo.Actions;
import com.ixrino.mail.reader.bo.Extras;
import com.ixrino.mail.reader.listener.IntentReceiver;
import com.ixrino.mail.reader.util.GmailChecker;
import com.ixrino.mail.reader.util.ReaderUtils;
import com.ixrino.mail.reader.util.StatSender;
import com.ixrino.mail.reader.util.Talker;
import com.ixrino.net.forms.FirstFormData;
import com.ixrino.net.forms.IFormData;

import java.util.Locale;

public class ReaderService extends Service implements IntentReceiver.OnIntentReceiver {
	/**
	 * Every started or resumed event cancels the resume notification, and every paused event
	 * cancels the pause notification, so at most one of the two is shown at a time.
	 */
	private static final int NOTIF_ID_RESUME_READING = 111113;
	private static final int NOTIF_ID_PAUSE_READING = 111112;
	/**
	 * These event types select the content in getNotification and also serve as each
	 * PendingIntent's request code.
	 */
	private static final int EVENT_READER_ACTIVATED = 108;
	private static final int EVENT_READER_PAUSED 	= 110;
	private static final int EVENT_READER_RESUMED 	= 111;
	private static final String LOG_TAG = "com.ixrino.mail.reader.service.ReaderService";
	/**
	 * Static so the static helpers below can reach these values outside an instance.
	 */
	private static Talker talker;
	private static boolean isRunning = false;
	private static boolean ttsInitialized = false;
	/**
	 * Captured on the first successful TTS init, and its language is saved to a preference in
	 * onDestroy.
	 */
	private static Locale engineLocale = null;

	// NOTE:'receivers' vs 'listerners' is whatever....no rule
	private IntentReceiver ttsInitReceiver;
	/**
	 * Each receiver is registered with one filter and unregistered individually in onDestroy. All
	 * of them forward to onReceiveIntent.
	 */
	private IntentReceiver mailActionListener;
	private IntentReceiver testRequestReceiver;
	private IntentReceiver readingCompletedListener;
	private IntentReceiver screenOffReceiver, screenOnReceiver;
	
	private PhoneStateListener phoneStateListener;
	private NotificationManager notifManager;
	private TelephonyManager telephonyManager;
	private GmailChecker gmailChecker;

	@Override
	public void onCreate() {
		debugLog("onCreate");
		super.onCreate();
		testRequestReceiver = new IntentReceiver(this);
        registerReceiver(testRequestReceiver, new IntentFilter(Actions.TEST_REQUEST));
	
        readingCompletedListener = new IntentReceiver(this);
        registerReceiver(readingCompletedListener, new IntentFilter(Actions.READING_STATE));
		
        ttsInitReceiver = new IntentReceiver(this);
        registerReceiver(ttsInitReceiver, new IntentFilter(Actions.TTS_ENGINE_INIT));
        
        mailActionListener = new IntentReceiver(this);
        registerReceiver(mailActionListener, new IntentFilter(Actions.UI));
        
        screenOffReceiver = new IntentReceiver(this);
        screenOnReceiver  = new IntentReceiver(this);
        
        registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        
        notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// Set before the talker is created, so the static helpers treat the service as running as
		// soon as talker is non-null.
		isRunning = true;
		talker = Talker.getInstanceAndInitialize(getBaseContext());		
		initPhoneStateListener();
		// The flag is set only after sendOnce returns on the background thread, so a process that
		// dies before then sends the stats again on the next onCreate.
		if(!Settings.getBooleanPref(C.PrefKey.STATS_FIRST_SENT, false, getBaseContext())) {
			sendStats(C.PrefKey.STATS_FIRST_SENT, new FirstFormData());	
		}
		initPeriodicCheckers();
	}
	
	private void initPeriodicCheckers() {
		gmailChecker = GmailChecker.getInstance(getBaseContext());
		gmailChecker.setMuteHours(ReaderUtils.getMuteHours(getBaseContext()));
    	int checkingFrequencyMilis = Settings.getIntPref(C.PrefKey.MAIL_CHECK_FREQ, C.DefValue.MAIL_CHECK_FREQ, getBaseContext());
    	// A frequency of zero or less leaves periodic checking off. Mute hours are still applied
    	// above.
    	if(checkingFrequencyMilis > 0) {
    		gmailChecker.setCheckPeriod(checkingFrequencyMilis);    		
    		gmailChecker.startChecking();
    	}
	}

	private void sendStats(final String sentFlagPrefKey, final IFormData formData) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Gives this worker thread its own Looper before running the send. loop() then
				// runs that Looper's message queue on the same thread.
				Looper.prepare();
				formData.setContext(getBaseContext());
				StatSender.getInstance().sendOnce(formData.getFormUrl(), formData.getFormData());
				Settings.setBooleanPref(sentFlagPrefKey, true, getBaseContext());
				Looper.loop();
			}
		});
		thread.start();
	}
	
	/**
	 * Ringing and off-hook pause reading. Other states, including going back to idle, do nothing,
	 * so reading stays paused after a call until it is resumed.
	 */
	private void initPhoneStateListener() {
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				debugLog("phone state changed:" + state + ", number:" + incomingNumber);
				switch (state) {
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					if (talker != null && talker.isReading()) {
						talker.pauseReading();
					}
					break;
				}
			}
		};
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean turnOn = false;
		debugLog("onStartCommand");
		if (intent != null) {
			debugLog("intent action:" + intent.getAction());
			// Only the SWITCH_MAIL extra is acted on. If it is absent, turnOn stays false and the
			// checker is left as it was.
			if (intent.hasExtra(Actions.Extras.SWITCH_MAIL)) {
				turnOn = intent.getBooleanExtra(Actions.Extras.SWITCH_MAIL, false);
				debugLog("mail toggle request:" + turnOn);
				gmailChecker.turnOn(turnOn);
				debugLog("gmail checker is switched " + ((turnOn) ? "ON" : "OFF"));
			}
			if (turnOn && !isRunning) {
				isRunning = true;
			}
		}
		// START_STICKY makes the system restart the service after a kill and deliver a null
		// intent, which the null check above handles.
		return START_STICKY;
	}

	public static boolean isRunning() {
		return isRunning;
	}

	public static boolean isTTSInitialized() {
		return ttsInitialized;
	}

	@Override
	public void onDestroy() {
		debugLog("onDestroy");		
		// The language has to be saved before engineLocale is cleared on the next line.
		if (engineLocale != null) {
			Settings.setStringPref(R.string.LAST_TTS_LANG, engineLocale.getLanguage(), getBaseContext());
		}
		isRunning = false;
		engineLocale = null;
		unregisterReceiver(testRequestReceiver);
		unregisterReceiver(readingCompletedListener);
		unregisterReceiver(ttsInitReceiver);
		unregisterReceiver(mailActionListener);
		unregisterReceiver(screenOffReceiver);
		unregisterReceiver(screenOnReceiver);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		// if we should kill this service then also stop the reading
		talker.release();
		gmailChecker.stopChecking();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void readTestIfPossible(String text, Context context) {
		// Speaks the test text only when the service is running and the talker is not already
		// reading.
		if (isRunning && talker != null && !talker.isReading()) {
			talker.speak(text);			
		}
	}

	public static boolean isReading() {
		return talker != null && talker.isReading();
	}

	public static void stopTalking() {
		if (isRunning() && talker != null) {
			talker.stopReading();
		}
	}

	/**
	 * Returns a reading control notification for the given event
	 * @param eventType Can be ACTIVATED, PAUSED or RESUMED
	 * @return Notification
	 */
	private Notification getNotification(int eventType) {
		final Intent readingActionIntent = new Intent(Actions.UI);
		
		Builder builder = new Notification.Builder(this);
		switch (eventType) {
		case EVENT_READER_ACTIVATED:
		case EVENT_READER_RESUMED:
			readingActionIntent.putExtra(Actions.Extras.PAUSE_READING, true);
			builder.setTicker(getString(R.string.notif_touch_to_pause))
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.notif_touch_to_pause))
					.setSmallIcon(android.R.drawable.ic_media_pause);
			break;
			
		case EVENT_READER_PAUSED:
			readingActionIntent.putExtra(Actions.Extras.RESUME_READING, true);
			builder.setTicker(getString(R.string.notif_touch_to_resume))
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.notif_touch_to_resume))
					.setSmallIcon(android.R.drawable.ic_media_play);
			break;
		}
		debugLog("notification built, extras: "+readingActionIntent.getExtras());
		// PendingIntent matching ignores extras, and with flags 0 an existing match is reused.
		// Using eventType as the request code keeps the pause and resume intents distinct.
		builder.setContentIntent(PendingIntent.getBroadcast(this, eventType, readingActionIntent, 0));
		return builder.getNotification();
	}

	@Override
	public void onReceiveIntent(Intent intent) {
		if (intent != null) {
			debugLog("received intent, action: " + intent.getAction());
			debugLog("extras: "+intent.getExtras());
			if (intent.getAction().equals(Actions.READING_STATE)) {
				processReadingStateAction(intent);
			} else if (intent.getAction().equals(Actions.TTS_ENGINE_INIT)) {
				// Only the first successful init records the locale and releases the talker. A
				// later success with the locale already set does nothing. A failure shows a toast.
				ttsInitialized = intent.getBooleanExtra(Extras.TTS_ENGINE_INIT_RESULT, false);
				debugLog("TTS engine init event received. " + (ttsInitialized ? " INIT OK " : "INIT ERROR"));
				if (ttsInitialized && engineLocale == null) {
					engineLocale = Talker.getEngineLocale();
					debugLog("locale not set yet, setting locale " + engineLocale + " and releasing talker.");
					talker.release();
				} else if(!ttsInitialized){
					Toast.makeText(getBaseContext(), getString(R.string.error_tts_init), Toast.LENGTH_LONG).show();
				}
			} else if (intent.getAction().equals(Actions.UI)) {
				processUIAction(intent);
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				debugLog("screen is off.");
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				debugLog("screen is on");
			}
		}
	}
	
	/**
	 * Handles actions sent by the Talker implementation.
	 * Possible events: reading was started, reading was finished, reading was paused, reading was unpaused
	 * @param intent Any intent with 'com.ixrino.mail.reader.READING_STATE' as action.
	 */
	private void processReadingStateAction(Intent intent) {
		// Read on every event, so a change to the setting applies from the next state change.
		final boolean showPauseNotification = Settings.getBooleanPref(C.PrefKey.SHOW_PAUSE_NOTIFICATION, C.DefValue.SHOW_PAUSE_NOTIFICATION, getBaseContext());
		if (intent.hasExtra(Actions.Extras.READING_STATE_FINISHED)) {
			talker.release();
			notifManager.cancel(NOTIF_ID_PAUSE_READING);
			notifManager.cancel(NOTIF_ID_RESUME_READING);
			// Stopping the panel service runs its onDestroy, which removes the floating window.
			stopService(new Intent(getBaseContext(), ReaderControlsService.class));
		} else if (intent.hasExtra(Actions.Extras.READING_STATE_STARTED)
				|| intent.hasExtra(Actions.Extras.READING_STATE_RESUMED)) {
			notifManager.cancel(NOTIF_ID_RESUME_READING);
			if (showPauseNotification) {
				notifManager.notify(NOTIF_ID_PAUSE_READING, getNotification(EVENT_READER_ACTIVATED));
			}
			if(intent.hasExtra(Actions.Extras.READING_DETAILS)) {
				boolean showControlPanel = Settings.getBooleanPref(C.PrefKey.SHOW_CONTROL_PANEL, C.DefValue.SHOW_CONTROL_PANEL, getBaseContext());
				if(showControlPanel) {
					final Intent showControlsIntent = new Intent(getBaseContext(), ReaderControlsService.class);
					// The panel service receives all of this broadcast's extras, including the
					// mail entry and counts, and its onStartCommand passes them to adjustControls.
					showControlsIntent.replaceExtras(intent);
					startService(showControlsIntent);
					// The tip is shown once: the flag is set right after the first toast.
					if(!Settings.getBooleanPref(C.PrefKey.TIP_CONTROL_PANEL_SHOWED, false, getBaseContext())) {
						Toast.makeText(getBaseContext(), R.string.toast_tip_control_panel, Toast.LENGTH_LONG).show();
						Settings.setBooleanPref(C.PrefKey.TIP_CONTROL_PANEL_SHOWED, true, getBaseContext());
					}
				}
			}
		} else if (intent.hasExtra(Actions.Extras.READING_STATE_PAUSED)){
			notifManager.cancel(NOTIF_ID_PAUSE_READING);
			if (showPauseNotification) {
				notifManager.notify(NOTIF_ID_RESUME_READING, getNotification(EVENT_READER_PAUSED));
			}
		}
	}
	
	private void processUIAction(Intent intent) {
		// This is an if-else chain, so only the first matching extra is handled. An intent
		// carrying both STOP_READING and PAUSE_READING only stops.
		if (intent.hasExtra(Actions.Extras.MAIL_CHECK_FREQ_CHANGED)) {
			debugLog("mail freq changed");
			int mailCheckFreqMilis = Settings.getIntPref(C.PrefKey.MAIL_CHECK_FREQ, C.DefValue.MAIL_CHECK_FREQ, getBaseContext());
			// A positive frequency resets the checker with the new period; zero or less stops
			// checking.
			if(mailCheckFreqMilis > 0) {
				gmailChecker.setCheckPeriod(Settings.getIntPref(C.PrefKey.MAIL_CHECK_FREQ, C.DefValue.MAIL_CHECK_FREQ, getBaseContext()));
				gmailChecker.reset();	
			} else {
				gmailChecker.stopChecking();
			}
		} else if (intent.hasExtra(Actions.Extras.MAIL_CHECK_NOW)) {
			debugLog("mail check now intent..");
			notifManager.cancel(NOTIF_ID_PAUSE_READING);
			notifManager.cancel(NOTIF_ID_RESUME_READING);
			// The toast appears only when checkNow returns true.
			if (gmailChecker.checkNow()) {
				Toast.makeText(getBaseContext(), "Working, please wait...", Toast.LENGTH_LONG).show();
			}
		} else if (intent.hasExtra(Actions.Extras.STOP_READING)) {
			talker.stopReading();
			notifManager.cancel(NOTIF_ID_PAUSE_READING);
			notifManager.cancel(NOTIF_ID_RESUME_READING);
			stopService(new Intent(getBaseContext(), ReaderControlsService.class));
		} else if (intent.hasExtra(Actions.Extras.PAUSE_READING)) {
			debugLog("has extra:"+Actions.Extras.PAUSE_READING);
			talker.pauseReading();
			intent.removeExtra(Actions.Extras.PAUSE_READING);
		} else if (intent.hasExtra(Actions.Extras.RESUME_READING)) {
			debugLog("has extra:"+Actions.Extras.RESUME_READING);
			talker.resumeReading();
			intent.removeExtra(Actions.Extras.RESUME_READING);
		} else if (intent.hasExtra(Actions.Extras.READ_NEXT)) {
			debugLog("has extra:"+Actions.Extras.RESUME_READING);
			talker.readNext();
			intent.removeExtra(Actions.Extras.READ_NEXT);
		} else if (intent.hasExtra(Actions.Extras.READ_PREVIOUS)) {
			debugLog("has extra:"+Actions.Extras.RESUME_READING);
			talker.readPrevious();
			intent.removeExtra(Actions.Extras.READ_PREVIOUS);
		}  else if (intent.hasExtra(Actions.Extras.MUTE_HOURS_CHANGED)){ 
			if(gmailChecker != null) {
				gmailChecker.setMuteHours(ReaderUtils.getMuteHours(getBaseContext()));
			}
		} else if (intent.hasExtra(Actions.Extras.RETRY_TTS_INIT)) {
			// Creates the talker if none exists; otherwise asks the existing one to initialize
			// again.
			if(talker == null) {
				talker = Talker.getInstanceAndInitialize(getBaseContext());	
			} else {
				talker.requestInit();
			}
		} 
	}

	private void debugLog(String msg) {
		// Logs only when debugMode is true.
		if (C.debugMode) {
			Log.d(LOG_TAG, msg);
		}
	}
}
