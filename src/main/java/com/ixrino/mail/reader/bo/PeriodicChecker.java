package com.ixrino.mail.reader.bo;

import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import com.ixrino.mail.reader.C;

import java.util.Calendar;

/**
 * Runs doCheck on the shared main-thread Handler every checkPeriod milliseconds (200 s by
 * default), skipping runs in muted hours. Subclasses supply the check and the skip behaviour.
 */
public abstract class PeriodicChecker {

	private static final String LOG_TAG = "com.ixrino.mail.reader.util.PeriodicChecker";
	/**
	 * Static Handler bound to the looper of the thread that first loads this class, so that must
	 * be a looper thread.
	 */
	private static Handler handler = new Handler();
	private long checkPeriod = 200000;
	private Hours stopCheckHours;

	private boolean isChecking = false;
	private CountDownTimer delayTimer;

	Runnable checker = new Runnable() {
		@Override
		public void run() {
			if (shouldSkipCheck()) {
				doOnCheckSkipped();
				debugLog("periodicChecker is muted, skipping check.");
			} else {
				doCheck();
			}
			debugLog("posting delayed for " + checkPeriod / 1000 + " sec.");
			// Reposts itself, so the loop continues until stopChecking removes the callback.
			handler.postDelayed(checker, checkPeriod);
		}
	};

	protected abstract void doCheck();

	protected abstract void doOnCheckSkipped();

	/**
	 * Checks once right away, then schedules the next run. Calling this twice without stopping
	 * posts two loops.
	 */
	public void startChecking() {
		debugLog("starting checking, period: " + checkPeriod);
		doCheck();
		handler.postDelayed(checker, checkPeriod);
		isChecking = true;
	}

	/**
	 * The first run comes after millisInFuture; stopChecking cancels the waiting timer.
	 */
	public void startCheckingDelayed(long millisInFuture) {
		delayTimer = new CountDownTimer(millisInFuture,
				millisInFuture) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				handler.post(checker);
				isChecking = true;
			}
		};
		delayTimer.start();
	}

	public void stopChecking() {
		if (delayTimer != null) {
			delayTimer.cancel();
		}
		handler.removeCallbacks(checker);
		isChecking = false;
	}

	public void turnOn(boolean on) {
		if (on) {
			startChecking();
		} else {
			stopChecking();
		}
	}

	/**
	 * Returns true if check should be skipped due to muting at the time of the
	 * check being executed
	 */
	public boolean shouldSkipCheck() {
		boolean result = false;
		if (stopCheckHours != null && stopCheckHours.getHours() != null) {
			int hourOfDay = Calendar.getInstance()
					.get(Calendar.HOUR_OF_DAY);
			result = stopCheckHours.isWithinIntervals(hourOfDay);
		}
		return result;
	}

	/**
	 * Set hours of day (0-23) within which new mail check will not occur
	 */
	public void setMuteHours(Hours stopCheckHours) {
		this.stopCheckHours = stopCheckHours;
	}

	/**
	 * Takes effect at the next post; a callback already waiting keeps its old delay.
	 */
	public void setCheckPeriod(long checkPeriod) {
		this.checkPeriod = checkPeriod;
	}

	/**
	 * The restart waits one period before the first run and does not check right away.
	 */
	public void reset() {
		stopChecking();
		startCheckingDelayed(checkPeriod);
	}

	public boolean isChecking() {
		return isChecking;
	}

	private void debugLog(String msg) {
		if (C.debugMode) {
			Log.d(LOG_TAG, msg);
		}
	}
}
