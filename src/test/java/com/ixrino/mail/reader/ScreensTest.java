/*
 * Robolectric tests cover screens opened from the main menu and what they change. They check
 * Settings preferences and their effect on speech, the trial limit on the control panel, and the
 * About screen's links and hidden debug toggle. They also check that mute hours skip checks and
 * that text replacements change what is spoken. openSettings builds the Settings activity from the
 * intent the menu started. The replacement test walks the dialog's view tree with collect, find
 * and buttonWithText, finding fields by their order and buttons by their label.
 */
package com.ixrino.mail.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixrino.mail.reader.activity.AboutActivity;
import com.ixrino.mail.reader.activity.Settings;
import com.ixrino.mail.reader.bo.TimeValue;
import com.ixrino.mail.reader.service.ReaderService;
import com.ixrino.mail.reader.util.ReaderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestSupport {

	@SuppressWarnings("deprecation")
	private Settings openSettings() {
		clickMenuItem(R.string.text_menu_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(Settings.class, intent).setup().get();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsPitchAndRateTakeEffectWhenSpeaking() {
		launchReady();
		Settings settings = openSettings();
		CheckBoxPreference panel = (CheckBoxPreference) settings.findPreference("SHOW_CONTROL_PANEL");
		assertTrue(panel.isChecked());
		// During the trial the listener accepts turning the panel off by returning true.
		assertTrue(panel.getOnPreferenceChangeListener().onPreferenceChange(panel, false));
		assertTrue(((CheckBoxPreference) settings.findPreference("SHOW_PAUSE_NOTIFICATION")).isChecked());
		((ListPreference) settings.findPreference("SPEECH_PITCH")).setValue("1.4");
		((ListPreference) settings.findPreference("SPEECH_SPEED")).setValue("0.7");

		TextToSpeech before = tts();
		ReaderService.readTestIfPossible("hello", app);
		speakingEngine(before);
		// Pitch 1.4 and speed 0.7 reach the engine as percents, 140 and 70, in the private mParams
		// bundle, which is read after the test phrase is spoken.
		Bundle params = ReflectionHelpers.getField(tts(), "mParams");
		assertEquals(140, params.getInt("pitch"));
		assertEquals(70, params.getInt("rate"));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsRefuseControlPanelAfterTrial() {
		long started = System.currentTimeMillis() - 15L * 24 * 3600 * 1000;
		ReaderUtils.saveFirstStart(new TimeValue(started), app);
		Settings.setLongPref("INSTALL_TIME_MILIS", started, app);
		launchReady();
		Settings settings = openSettings();
		CheckBoxPreference panel = (CheckBoxPreference) settings.findPreference("SHOW_CONTROL_PANEL");
		// After the trial, turning the panel on is refused: the listener returns false and a
		// Control panel dialog explains why.
		assertFalse(panel.getOnPreferenceChangeListener().onPreferenceChange(panel, true));
		assertEquals("Control panel", shadowOf(latestDialog()).getTitle().toString());
	}

	@Test
	public void aboutShowsVersionSharesRatesAndTogglesDebugMode() {
		launchReady();
		// A proxy listens to every lifecycle callback but counts only onActivityCreated, proving
		// that building About creates exactly one activity.
		int[] created = new int[1];
		app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { Application.ActivityLifecycleCallbacks.class },
				(proxy, method, args) -> created[0] += method.getName().equals("onActivityCreated") ? 1 : 0));
		clickMenuItem(R.string.text_menu_about);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(activity).getNextStartedActivity())
				.setup().get();
		assertEquals(1, created[0]);
		assertEquals("v 1.0", ((android.widget.TextView) about.findViewById(R.id.textVersion)).getText().toString());

		// Share starts a chooser that wraps a send intent whose text ends with the store link.
		about.findViewById(R.id.shareButton).performClick();
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
				.endsWith("http://play.google.com/store/apps/details?id=com.ixrino.mail.reader"));

		about.findViewById(R.id.ratingButton).performClick();
		assertEquals("market://details?id=com.ixrino.mail.reader", shadowOf(app).getNextStartedActivity().getDataString());
		about.findViewById(R.id.buttonMore).performClick();
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/search"));

		// Twenty-one taps on the info image turn debug mode on, and one more tap turns it off.
		for (int i = 0; i < 21; i++) {
			about.findViewById(R.id.imageInfo).performClick();
		}
		assertTrue(C.debugMode);
		about.findViewById(R.id.imageInfo).performClick();
		assertFalse(C.debugMode);
	}

	@Test
	public void muteHoursSkipPeriodicChecksAndShowMutedLabel() {
		ReaderUtils.addAccount("ann@example.com", app);
		launchReady();
		clickMenuItem(R.string.text_menu_mute_hours);
		AlertDialog scheduler = latestDialog();
		LinearLayout checks = (LinearLayout) scheduler.findViewById(R.id.checksLayout);
		// The dialog has one checkbox per hour, 24 in all, indexed by hour of day, so checking the
		// current hour mutes now and shows the muted label.
		assertEquals(24, checks.getChildCount());
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		((CheckBox) checks.getChildAt(hour)).setChecked(true);
		scheduler.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Mute hours saved", ShadowToast.getTextOfLatestToast());
		assertTrue(ReaderUtils.getMuteHours(app).isWithinIntervals(hour));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textMuted).getVisibility());

		// Item 1 of the frequency list turns periodic checks on. Earlier broadcasts are cleared,
		// so within 5 minutes only a skipped check appears and no running one.
		click(R.id.buttonMailFreq);
		shadowOf(latestDialog()).clickOnItem(1);
		idle();
		shadowOf(app).clearBroadcastIntents();
		idleFor(Duration.ofMinutes(5));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.hasExtra("MAIL_CHECK_SKIPPED")));
		assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.hasExtra("MAILCHECK_RUNNING")));
	}

	@Test
	public void replacementsChangeSpokenTextAndEmptyOriginalIsRefused() {
		launchReady();
		TextToSpeech before = tts();
		// A warm-up phrase is read so speakingEngine can return the engine the later checks read.
		ReaderService.readTestIfPossible("warm up", app);
		ShadowTextToSpeech engine = speakingEngine(before);

		clickMenuItem(R.string.text_menu_replacements);
		AlertDialog dialog = latestDialog();
		List<View> views = new ArrayList<View>();
		collect(dialog.getWindow().getDecorView(), views);
		EditText original = (EditText) find(views, EditText.class, 0);
		EditText replacement = (EditText) find(views, EditText.class, 1);
		Button add = buttonWithText(views, "Add");

		// With both fields empty, Add is refused with a toast and nothing is stored.
		add.performClick();
		assertEquals("The original text can't be empty", ShadowToast.getTextOfLatestToast());
		assertFalse(ReaderUtils.getReplaceStrings(app).hasReplacements());

		original.setText("FYI");
		replacement.setText("for your information");
		add.performClick();
		assertTrue(ReaderUtils.getReplaceStrings(app).hasReplacements());
		ReaderService.readTestIfPossible("FYI the door", app);
		assertEquals("for your information the door", engine.getLastSpokenText());

		// The tree is collected again so the Remove button of the new pair is found.
		views.clear();
		collect(dialog.getWindow().getDecorView(), views);
		buttonWithText(views, "Remove").performClick();
		assertFalse(ReaderUtils.getReplaceStrings(app).hasReplacements());
		ReaderService.readTestIfPossible("FYI the door", app);
		assertEquals("FYI the door", engine.getLastSpokenText());

		// A replacement containing $ comes out literally in the spoken text.
		original.setText("USD");
		replacement.setText("$");
		add.performClick();
		ReaderService.readTestIfPossible("5 USD", app);
		assertEquals("5 $", engine.getLastSpokenText());
	}

	/**
	 * Adds views depth-first, each parent before its children, so the list order follows the
	 * layout.
	 */
	private static void collect(View view, List<View> views) {
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), views);
			}
		}
	}

	private static View find(List<View> views, Class<?> type, int index) {
		// Returns the view at position index among those of the type, in collected order; get
		// throws when there are fewer.
		return views.stream().filter(type::isInstance).skip(index).findFirst().get();
	}

	private static Button buttonWithText(List<View> views, String text) {
		// Returns the first button whose text equals the label exactly; get throws when none
		// matches.
		return (Button) views.stream().filter(v -> v instanceof Button && ((Button) v).getText().toString().equals(text))
				.findFirst().get();
	}
}
