/*
 * Robolectric tests follow one reading session of three mails as it is driven from several places:
 * the main screen, the pause notification, the ReaderControlsService panel window and an incoming
 * call. HeldEngine replaces TextToSpeech and keeps an utterance in progress until it is stopped,
 * so pausing, resuming and skipping can be seen mid-reading. startReading serves a local feed,
 * launches the app, presses check-now and keeps the engine that spoke. panelFrom builds the panel
 * service from the intent the app started, and panelView reads the newest window view.
 */
package com.ixrino.mail.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixrino.mail.reader.activity.Settings;
import com.ixrino.mail.reader.service.ReaderControlsService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReadingControlTest.HeldEngine.class)
public class ReadingControlTest extends AppTestSupport {

	/**
	 * An engine that keeps speaking an utterance until it is stopped or the test finishes it. As on
	 * SDK 35, a stopped or flushed utterance is reported through onStop, posted to the main looper.
	 */
	@Implements(TextToSpeech.class)
	public static class HeldEngine extends ShadowTextToSpeech {
		/**
		 * True from speak until stop; the tests read it directly to know whether reading is under
		 * way.
		 */
		private boolean speaking;
		/**
		 * Text of the latest speak call, read by the tests to see which mail is current.
		 */
		private String text;

		@Implementation
		protected int speak(String text, int queueMode, HashMap<String, String> params) {
			// A flush ends the current utterance through stop, so the app hears onStop for it.
			// That callback only runs when the main looper next runs, after the new text is
			// already held.
			if (queueMode == TextToSpeech.QUEUE_FLUSH) {
				stop();
			}
			this.text = text;
			speaking = true;
			return TextToSpeech.SUCCESS;
		}

		@Implementation
		protected int stop() {
			// Only an utterance in progress reports onStop; stopping an idle engine posts nothing.
			// The listener is read now, so the posted callback uses the one set at stop time.
			if (speaking) {
				UtteranceProgressListener listener = getUtteranceProgressListener();
				new Handler(Looper.getMainLooper()).post(() -> listener.onStop("108", true));
			}
			speaking = false;
			return TextToSpeech.SUCCESS;
		}

		@Implementation
		protected boolean isSpeaking() {
			return speaking;
		}
	}

	/**
	 * Holds the mailbox folder that serveFeed publishes; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The shadow that began speaking after check-now; the tests read its speaking and text fields.
	 */
	private HeldEngine engine;

	/** Starts reading three mails of one account from the check-now button. */
	private void startReading() throws Exception {
		File mailbox = folder.newFolder("mailbox");
		token(mailbox, "ann@example.com", "token-ann");
		mail(mailbox, "ann@example.com", "1", "Bob <bob@example.com>", "One", "Fri, 18 Dec 2026 08:00:00 +0000", "a");
		mail(mailbox, "ann@example.com", "2", "Carol <carol@example.com>", "Two", "Fri, 18 Dec 2026 09:00:00 +0000", "b");
		mail(mailbox, "ann@example.com", "3", "Dan <dan@example.com>", "Three", "Fri, 18 Dec 2026 10:00:00 +0000", "c");
		serveFeed(mailbox);
		deviceAccount("ann@example.com", "token-ann");
		com.ixrino.mail.reader.util.ReaderUtils.addAccount("ann@example.com", app);
		launchReady();
		TextToSpeech before = tts();
		click(R.id.imageButtonCheckNow);
		// The cast holds because the class-level Config installs HeldEngine as the TextToSpeech
		// shadow.
		engine = (HeldEngine) speakingEngine(before);
	}

	private ReaderControlsService panelFrom(Intent started) {
		assertEquals(ReaderControlsService.class.getName(), started.getComponent().getClassName());
		// Each call builds a new service from the intent and runs create and startCommand, which
		// adds a panel view to the window manager.
		return Robolectric.buildService(ReaderControlsService.class, started).create().startCommand(0, 1).get();
	}

	private View panelView() {
		WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
		// The last view added is taken as the panel, so after a restart the newest panel is the
		// one read.
		return views.get(views.size() - 1);
	}

	private String panelText(int id) {
		return ((TextView) panelView().findViewById(id)).getText().toString();
	}

	@Test
	public void controlsFromMainScreenNotificationAndPanelMoveTheReading() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Music volume is set to 12 before reading so the end of the test can show it is 12 again
		// after the panel closes.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
		startReading();
		panelFrom(shadowOf(app).getNextStartedService());
		assertEquals("Bob", panelText(R.id.textSender));
		assertEquals("One", panelText(R.id.textSubject));
		assertEquals("1 / 3", panelText(R.id.textCounter));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgButtonPause).getVisibility());

		click(R.id.imgButtonPause);
		// Sending the activity through pause, stop, restart and resume checks that the paused
		// state outlasts the screen leaving and returning.
		screen.pause().stop().restart().resume();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgButtonPlay).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.imgButtonPause).getVisibility());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Touch to resume reading",
				shadowOf(shadowOf(notifications).getNotification(111113)).getContentText().toString());

		int spokenBefore = engine.getSpokenTextList().size();
		// The notification's content intent resumes the current mail, One, rather than moving on.
		shadowOf(notifications).getNotification(111113).contentIntent.send();
		idle();
		assertTrue(engine.speaking);
		assertTrue(engine.text.contains("Subject One"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgButtonPause).getVisibility());

		// Next and previous restart speech on the neighbouring mail and update the counter and
		// sender on the panel.
		panelView().findViewById(R.id.imgButtonNext).performClick();
		idle();
		assertTrue(engine.text.contains("Subject Two"));
		assertEquals("2 / 3", panelText(R.id.textCounter));
		assertEquals("Carol", panelText(R.id.textSender));

		panelView().findViewById(R.id.imgButtonPrevious).performClick();
		idle();
		assertTrue(engine.text.contains("Subject One"));
		assertEquals("1 / 3", panelText(R.id.textCounter));
		assertTrue(engine.speaking);

		panelView().findViewById(R.id.imgButtonPlayPause).performClick();
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgButtonPlay).getVisibility());

		// Closing the panel stops its service and ends the session. The main screen returns to
		// check-now with no play button, and READER_VOLUME stays unset.
		panelView().findViewById(R.id.imgButtonClose).performClick();
		idle();
		assertEquals(ReaderControlsService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(View.GONE, activity.findViewById(R.id.imgButtonPlay).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButtonCheckNow).getVisibility());
		assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(-1, Settings.getIntPref("READER_VOLUME", -1, app));
	}

	@Test
	public void panelKeepsItsDraggedPosition() throws Exception {
		startReading();
		Intent started = shadowOf(app).getNextStartedService();
		panelFrom(started);
		View panel = panelView();
		int x = ((WindowManager.LayoutParams) panel.getLayoutParams()).x;
		int y = ((WindowManager.LayoutParams) panel.getLayoutParams()).y;
		long now = SystemClock.uptimeMillis();
		// The drag goes from (5, 5) to (45, -25), a move of +40 in x and -30 in y; on release x +
		// 40 is stored as CONTROL_PANEL_LASTPOS_X.
		panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 45, -25, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 45, -25, 0));
		assertEquals(x + 40, (int) Settings.getFloatPref("CONTROL_PANEL_LASTPOS_X", 0f, app));

		// A new service built from the same intent reads its private controlsView, which opens at
		// the stored place: x + 40 and y - 30.
		View moved = ReflectionHelpers.getField(panelFrom(started), "controlsView");
		assertEquals(x + 40, ((WindowManager.LayoutParams) moved.getLayoutParams()).x);
		assertEquals(y - 30, ((WindowManager.LayoutParams) moved.getLayoutParams()).y);

		// The system restarts the sticky panel without an intent once its process was killed.
		Robolectric.buildService(ReaderControlsService.class).create().get().onStartCommand(null, 0, 2);
		// Even a restart with a null intent reopens the panel at the stored x.
		assertEquals(x + 40, ((WindowManager.LayoutParams) panelView().getLayoutParams()).x);
	}

	@Test
	public void incomingCallPausesReading() throws Exception {
		startReading();
		// A ringing call state, once idle lets its listener run, must pause reading: the play
		// button shows and the engine stops speaking.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgButtonPlay).getVisibility());
		assertTrue(!engine.speaking);
	}
}
