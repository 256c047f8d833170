/*
 * Shows a small floating control panel for mail reading as a window drawn over other apps, and
 * keeps it in step with the reader. The panel is added to the WindowManager in onCreate and
 * removed in onDestroy. Its content comes from two paths that both end in adjustControls: start
 * intents, whose extras ReaderService copies from a reading-state broadcast, and READING_STATE
 * broadcasts received here. Button taps go back out as Actions.UI broadcasts carrying one boolean
 * extra. Dragging moves the window and saves its position, which is where the next panel opens.
 */
package com.ixrino.mail.reader.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixrino.mail.reader.C;
import com.ixrino.mail.reader.R;
import com.ixrino.mail.reader.activity.Settings;
import com.ixrino.mail.reader.bo.Actions;
import com.ixrino.mail.reader.bo.MailEntry;
import com.ixrino.mail.reader.listener.IntentReceiver;

/**
 * Service that hosts the reader controls window view.
 */
public class ReaderControlsService extends Service implements IntentReceiver.OnIntentReceiver{

	private static final String LOG_TAG = "com.ixrino.mail.reader.service.ReaderControlsService";
	/**
	 * Mirrors the last paused or resumed broadcast. While true, play/pause, next and previous all
	 * send RESUME_READING instead of their own action.
	 */
	private boolean paused = false;
	private boolean canReadNext = false;
	private boolean canReadPrevious = false;
	/**
	 * Set in onDestroy so that a drag still in progress stops updating the layout of a view being
	 * removed.
	 */
	private boolean finishing = false;
	/**
	 * Overwritten by adjustControls. A missing count falls back to 1 and a missing index to 0.
	 */
	private int mailCount = 1, readingIndex = 1;
	
	private ImageButton buttonPlayPause;
	private ImageButton buttonNext;
	private ImageButton buttonPrevious;
	private ImageButton buttonClose;
	private TextView counterText;
	private TextView textSender;
	private TextView textSubject;
	private MailEntry currentEntry;
	private View controlsView;
	private WindowManager windowManager;
	
	private IntentReceiver readerStateReceiver;

	
	/**
	 * Android creates services by reflection, so a public no-argument constructor is required.
	 */
	public ReaderControlsService(){	}
	
	@Override
	public void onCreate() {
		debugLog("onCreate!");
		super.onCreate();
		readerStateReceiver = new IntentReceiver(this);
		registerReceiver(readerStateReceiver, new IntentFilter(Actions.READING_STATE));
		// windowManager has to be set before getViewLayoutParams, which reads display metrics
		// through it.
		windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		
		// Fills the button and text fields that adjustControls and onReceiveIntent use, so it must
		// run before any intent is handled.
		controlsView = getControlView();
		WindowManager.LayoutParams params = getViewLayoutParams();
		prepareView(controlsView, params);
		
		windowManager.addView(controlsView, params);
	}
	
	/**
	 * Always called by the system after onCreate()
	 * @param intent - the intent that holds the mail entry and the reading details (e.g. no. of mails)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		debugLog("onStartCommand");
		// A sticky restart after the process was killed brings no intent; the panel keeps its defaults.
		if (intent != null) {
			adjustControls(intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * TYPE_PHONE makes the panel an overlay above other apps. FLAG_NOT_FOCUSABLE leaves key input
	 * with the app underneath. TOP|LEFT gravity makes x and y offsets from the top-left corner,
	 * matching the drag arithmetic.
	 */
	private WindowManager.LayoutParams getViewLayoutParams() {
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
				PixelFormat.TRANSLUCENT);
		
		// This is integer division before widening to float. For example, 1082 / 5 gives 216.
		final float defaultXPos = metrics.widthPixels / 5;
		// The panel's top edge sits 2/7 of the height above the bottom. On a 1920 px screen that
		// is 1920 - 548.57 = 1371.43, stored as 1371 after the int cast.
		final float defaultYPos = (metrics.heightPixels - (metrics.heightPixels / 3.5f));
		
		params.gravity = Gravity.TOP | Gravity.LEFT;
		// A saved drag position takes precedence over the defaults. Positions are stored as floats
		// and truncated back to int.
		params.x = (int) Settings.getFloatPref(C.PrefKey.CONTROL_PANEL_LASTPOS_X, defaultXPos, getBaseContext());
		params.y = (int) Settings.getFloatPref(C.PrefKey.CONTROL_PANEL_LASTPOS_Y, defaultYPos, getBaseContext());
		return params;
	}
	
	/**
	 * Raw screen coordinates are used because the view itself moves, so view-relative coordinates
	 * would shift during the drag. For example, with the window at (216,1371), a touch down at
	 * (300,400) and a move to (350,380) give (266,1351).
	 */
	private void prepareView(final View view, final WindowManager.LayoutParams params) {
		view.setOnTouchListener(new OnTouchListener() {
			private int initialX;
			private int initialY;
			private float initialTouchX;
			private float initialTouchY;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					initialX = params.x;
					initialY = params.y;
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();
					// Consuming ACTION_DOWN is what makes Android deliver the following MOVE and
					// UP events to this listener.
					return true;
				case MotionEvent.ACTION_MOVE:
					params.x = initialX + (int) (event.getRawX() - initialTouchX);
					params.y = initialY + (int) (event.getRawY() - initialTouchY);
					if(!finishing) {
						windowManager.updateViewLayout(view, params);
					}
					return true;
				case MotionEvent.ACTION_UP:
					// The position is saved only when the finger lifts, not on every move.
					Settings.setFloatPref(C.PrefKey.CONTROL_PANEL_LASTPOS_X, params.x, getBaseContext());
					Settings.setFloatPref(C.PrefKey.CONTROL_PANEL_LASTPOS_Y, params.y, getBaseContext());
					return true;
				}
				return false;
			}
		});
	}
	
	private View getControlView() {
		// Inflating with a null parent drops the root's layout params; the WindowManager params
		// from getViewLayoutParams apply instead.
		controlsView = LayoutInflater.from(getBaseContext()).inflate(R.layout.reader_controls, null);
		buttonPlayPause = (ImageButton) controlsView.findViewById(R.id.imgButtonPlayPause);
		buttonNext = (ImageButton) controlsView.findViewById(R.id.imgButtonNext);
		buttonPrevious = (ImageButton) controlsView.findViewById(R.id.imgButtonPrevious);
		buttonClose = (ImageButton) controlsView.findViewById(R.id.imgButtonClose);
		counterText = (TextView) controlsView.findViewById(R.id.textCounter);
		textSender = (TextView) controlsView.findViewById(R.id.textSender);
		textSubject = (TextView) controlsView.findViewById(R.id.textSubject);
		buttonPlayPause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendUIActionBroadcast(paused ? Actions.Extras.RESUME_READING: Actions.Extras.PAUSE_READING);
			}
		});
		buttonNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendUIActionBroadcast(paused ? Actions.Extras.RESUME_READING: Actions.Extras.READ_NEXT);
			}
		});
		buttonPrevious.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendUIActionBroadcast(paused ? Actions.Extras.RESUME_READING: Actions.Extras.READ_PREVIOUS);
			}
		});
		buttonClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendUIActionBroadcast(Actions.Extras.STOP_READING);
			}
		});
		return controlsView;
	}

	/**
	 * Adjusts the control panel UI stuff
	 * @param readingDetailsIntent Intent holding the reading details and optionally the mail entry
	 */
	private void adjustControls(Intent readingDetailsIntent) {
		// When extras are missing, the panel assumes no navigation, a single mail (counter hidden)
		// and index 0.
		canReadNext 	= readingDetailsIntent.getBooleanExtra(Actions.Extras.READING_NEXT_POSSIBLE, false);	
		canReadPrevious	= readingDetailsIntent.getBooleanExtra(Actions.Extras.READING_PREVIOUS_POSSIBLE, false);
		mailCount =  readingDetailsIntent.getIntExtra(Actions.Extras.READING_MAIL_COUNT, 1);
		readingIndex =  readingDetailsIntent.getIntExtra(Actions.Extras.READING_INDEX, 0);
		debugLog("got reading details, mail count: "+mailCount+", index: "+readingIndex);
		debugLog("next possible? "+canReadNext+", previous possible? "+canReadPrevious);
		if(mailCount > 1) {
			counterText.setVisibility(View.VISIBLE);
			buttonNext.setVisibility(View.VISIBLE);
			buttonPrevious.setVisibility(View.VISIBLE);
			// The disabled drawable is paired with setEnabled(false), so a greyed-out button also
			// ignores taps.
			buttonNext.setImageResource(canReadNext? R.drawable.next: R.drawable.next_disabled);
			buttonPrevious.setImageResource(canReadPrevious?R.drawable.previous: R.drawable.previous_disabled);
			buttonNext.setEnabled(canReadNext);
			buttonPrevious.setEnabled(canReadPrevious);
			setCounterText(mailCount, readingIndex);
		} else {
			counterText.setVisibility(View.GONE);
			buttonNext.setVisibility(View.GONE);
			// INVISIBLE keeps the previous button's space in the layout, while GONE removes the
			// next button entirely.
			buttonPrevious.setVisibility(View.INVISIBLE);
		}
		// The icon shows the action a tap would take: play while paused, pause while reading.
		buttonPlayPause.setImageResource(paused? R.drawable.play: R.drawable.pause);
		// The entry is optional. Without it, sender and subject keep the values from an earlier
		// intent.
		if(readingDetailsIntent.hasExtra(Actions.Extras.MAIL_ENTRY)) {
			currentEntry = (MailEntry) readingDetailsIntent.getSerializableExtra(Actions.Extras.MAIL_ENTRY);
			textSender.setText(currentEntry.getFromName());
			textSubject.setText(currentEntry.getSubject());
			debugLog("currentEntry url:"+currentEntry.getMailUrl());
		}
	}
	
	/**
	 * The index is shown as received, with no offset. Index 2 of 5 shows "2 / 5".
	 */
	private void setCounterText(int mailCount, int readingIndex) {
		counterText.setText(new StringBuilder(String.valueOf(readingIndex))
		.append(" / ")
		.append(mailCount)
		.toString());
	}

	/**
	 * Whenever a button is clicked, we broadcast the selected action to the ReaderService
	 * so that it tells the talker object to perform that action 
	 * @param extra the action extra key to broadcast
	 */
	protected void sendUIActionBroadcast(String extra) {
		// For example, the close button sends action Actions.UI with STOP_READING=true.
		// ReaderService checks only that the extra is present.
		final Intent actionIntent = new Intent(Actions.UI);
		actionIntent.putExtra(extra, true);
		sendBroadcast(actionIntent);
	}
	
	@Override
	public void onDestroy() {
		debugLog("onDestroy!");
		// Set before the view is removed so touch moves that arrive late skip updateViewLayout.
		finishing = true;
		unregisterReceiver(readerStateReceiver);
		if(controlsView != null) {
			windowManager.removeView(controlsView);
		}
		
		super.onDestroy();
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound.
		return null;
	}

	@Override
	public void onReceiveIntent(Intent intent) {
		// The branches are exclusive and checked in order. FINISHED only clears paused without
		// changing the icon. A broadcast that carries any state extra never reaches
		// adjustControls, even if it also has READING_DETAILS.
		if(intent != null && intent.getAction().equals(Actions.READING_STATE)) {
			if(intent.hasExtra(Actions.Extras.READING_STATE_FINISHED)) {
				paused = false;
			} else if(intent.hasExtra(Actions.Extras.READING_STATE_STARTED)
					|| intent.hasExtra(Actions.Extras.READING_STATE_RESUMED)) {
				buttonPlayPause.setImageResource(R.drawable.pause);
				paused = false;
			} else if(intent.hasExtra(Actions.Extras.READING_STATE_PAUSED)) {
				buttonPlayPause.setImageResource(R.drawable.play);
				paused = true;
			} else if(intent.hasExtra(Actions.Extras.READING_DETAILS)) {
				adjustControls(intent);
			}
		}
	}
	
	private void debugLog(String msg) {
		// Logs only when debugMode is true.
		if(C.debugMode) {
			Log.d(LOG_TAG, msg);
		}
	}
	
	@SuppressWarnings("unused")
	private void errorLog(Exception e) {
		Log.e(LOG_TAG, e.getMessage(), e);
	}
}
