/*
 * Robolectric tests drive the app's main screen from first launch to trial expiry. They cover the
 * wait screen until the speech engine reports, adding and removing accounts, the reading toggles,
 * the menu and volume slider, billing and the rating prompt. Each test first stores accounts or
 * preferences through Settings and ReaderUtils, so the activity reads that state when it starts.
 * It then acts through clicks, dialogs and activity results, and checks both the views and the
 * stored preferences. pickAccount returns a chosen name to the activity as the account chooser's
 * result.
 */
package com.ixrino.mail.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.ixrino.mail.reader.activity.AboutActivity;
import com.ixrino.mail.reader.activity.Settings;
import com.ixrino.mail.reader.bo.Emails;
import com.ixrino.mail.reader.bo.MailEntry;
import com.ixrino.mail.reader.bo.TimeValue;
import com.ixrino.mail.reader.service.ReaderService;
import com.ixrino.mail.reader.util.ReaderUtils;
import com.ixrino.mail.reader.util.Talker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestSupport {

	/**
	 * Milliseconds in one day. The trial test uses 15 * DAY, one day more than the 14 days the
	 * first-start toast reports as left.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@Test
	public void firstStartShowsWelcomeThenOptionsOnceEngineReports() {
		// launch, unlike launchReady, holds back the engine's init result, so the welcome dialog
		// and wait screen can be checked before any option is shown.
		launch();
		assertTrue(ReaderService.isRunning());
		assertEquals("Welcome", shadowOf(latestDialog()).getTitle().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayoutWaitScreen).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.rellayoutMiddle).getVisibility());
		// A first launch must store both an install time and a first start; the trial tests below
		// preset both to move the trial into the past.
		assertTrue(Settings.getLongPref("INSTALL_TIME_MILIS", 0L, app) > 0);
		assertTrue(ReaderUtils.getSavedFirstStart(app) != null);
		Locale screenLocale = activity.getResources().getConfiguration().locale;

		// The swap from the wait layout to the middle layout happens only after the engine reports
		// success, and not at once, hence waitUntil instead of a direct check.
		engineReports(TextToSpeech.SUCCESS);
		waitUntil(() -> activity.findViewById(R.id.rellayoutMiddle).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.relativeLayoutWaitScreen).getVisibility());
		assertEquals("Trial time left: 14 days", ShadowToast.getTextOfLatestToast());
		assertEquals("Add account", text(R.id.buttonAccounts));
		// Starting the screen must leave the resources' configured locale as it was before the
		// engine reported.
		assertEquals(screenLocale, activity.getResources().getConfiguration().locale);
	}

	@Test
	public void engineFailureOffersRetryThatReinitialises() {
		launch();
		engineReports(TextToSpeech.ERROR);
		waitUntil(() -> activity.findViewById(R.id.buttonRetry).getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.text_tts_init_failed), text(R.id.textInit));

		// The failed engine is kept so the next check can prove Retry builds a new TextToSpeech
		// instead of reusing it; the new one needs its own success report.
		TextToSpeech failed = tts();
		click(R.id.buttonRetry);
		assertNotSame(failed, tts());
		engineReports(TextToSpeech.SUCCESS);
		waitUntil(() -> activity.findViewById(R.id.rellayoutMiddle).getVisibility() == View.VISIBLE);
	}

	@Test
	public void addAccountFromPickerStoresItAndChecksMail() {
		launchReady();
		click(R.id.imageButtonAddAccount);
		// Adding an account goes through the system account chooser, started for a result.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.accounts.ChooseTypeAndAccountActivity", picker.getComponent().getClassName());

		pickAccount(picker, "ann@example.com");
		assertEquals("ann@example.com", Settings.getStringPref("GOOGLE_ACCOUNTS", "", app));
		assertEquals("ann@example.com", text(R.id.buttonAccounts));
		// Storing the first account also starts a mail check, seen as a broadcast carrying the
		// MAILCHECK_RUNNING extra.
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> i.hasExtra("MAILCHECK_RUNNING")));

		// Returning the same name again is refused with a dialog naming the account, and the
		// stored list stays a single entry.
		pickAccount(picker, "ann@example.com");
		assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("already set (ann@example.com)"));
		assertEquals("ann@example.com", Settings.getStringPref("GOOGLE_ACCOUNTS", "", app));
	}

	@Test
	public void addAccountWithoutNetworkAlerts() {
		launchReady();
		network(false);
		// With the network off the add button starts no chooser and shows an alert with the
		// check-internet text instead.
		click(R.id.imageButtonAddAccount);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(app.getString(R.string.toast_check_internet), shadowOf(latestDialog()).getMessage().toString());
	}

	@Test
	public void accountsButtonOpensPickerWhileNoneIsSet() {
		launchReady();
		click(R.id.buttonAccounts);
		// While no account is stored, the accounts button opens the chooser rather than a list.
		assertTrue(shadowOf(activity).getNextStartedActivityForResult() != null);
	}

	@Test
	public void removeShownAccountResetsItsStateAndTurnsCheckingOffWhenNoneLeft() {
		// This state is what removal must clear: two accounts, a last-read mark for bob, checks
		// every 300000 ms (five minutes) and a saved mail of bob's. The assertion below shows bob,
		// the account added last, is the one on screen.
		ReaderUtils.addAccount("ann@example.com", app);
		ReaderUtils.addAccount("bob@example.com", app);
		Settings.setLongPref("bob@example.comLAST_EMAIL_READ", 1234L, app);
		Settings.setIntPref("MAIL_CHECK_FREQ", 300000, app);
		Emails last = new Emails();
		last.addMail(new MailEntry("bob@example.com"));
		ReaderUtils.saveLastMails(app, last);
		launchReady();
		assertEquals("bob@example.com", text(R.id.buttonAccounts));

		// Removing the shown account drops only bob. His last-read mark resets to 0 and the saved
		// last mails are cleared, while the check interval stays at 300000 because ann remains.
		click(R.id.imageButtonRemoveAccount);
		assertEquals("ann@example.com", Settings.getStringPref("GOOGLE_ACCOUNTS", "", app));
		assertEquals("Account removed", ShadowToast.getTextOfLatestToast());
		assertEquals(0L, Settings.getLongPref("bob@example.comLAST_EMAIL_READ", -1L, app));
		assertTrue(ReaderUtils.getLastMails(app).isEmpty());
		assertEquals(300000, Settings.getIntPref("MAIL_CHECK_FREQ", 0, app));

		// Removing the last account also turns periodic checks off, stored as 0 and shown as Off.
		click(R.id.imageButtonRemoveAccount);
		assertEquals(0, ReaderUtils.getAccounts(app).length);
		assertEquals(0, Settings.getIntPref("MAIL_CHECK_FREQ", -1, app));
		assertEquals("Off", text(R.id.buttonMailFreq));
	}

	@Test
	public void accountsListPickBecomesShownAccount() {
		ReaderUtils.addAccount("ann@example.com", app);
		ReaderUtils.addAccount("bob@example.com", app);
		launchReady();
		click(R.id.buttonAccounts);
		AlertDialog list = latestDialog();
		assertEquals("Accounts", shadowOf(list).getTitle().toString());
		// Item 0 is ann, the first account added; picking it makes her the shown account.
		shadowOf(list).clickOnItem(0);
		assertEquals("ann@example.com", text(R.id.buttonAccounts));
	}

	@Test
	public void readingOptionTogglesPreferenceIconAndSpokenText() {
		ReaderUtils.addAccount("ann@example.com", app);
		launchReady();
		ImageButton subject = (ImageButton) activity.findViewById(R.id.imgButtonSubject);
		// getCreatedFromResId tells which drawable the button holds, so the active icon proves
		// subject reading starts enabled.
		assertEquals(R.drawable.icon_subject_active, shadowOf(subject.getDrawable()).getCreatedFromResId());

		click(R.id.imgButtonSubject);
		// The default true in this read means a false result proves the click wrote false.
		assertFalse(Settings.getBooleanPref("READ_SUBJECT", true, app));
		assertEquals(R.drawable.icon_subject, shadowOf(subject.getDrawable()).getCreatedFromResId());
		click(R.id.imgButtonSummary);
		assertTrue(Settings.getBooleanPref("READ_SUMMARY", false, app));

		MailEntry mail = new MailEntry("ann@example.com");
		mail.setFromName("Carol");
		mail.setSubject("Lunch");
		mail.setSummary("see you at noon");
		// The engine is captured before mails are processed so speakingEngine can return the one
		// that spoke. With subject off and summary on, the sender and summary are read but not the
		// subject Lunch.
		TextToSpeech before = tts();
		Talker.getInstance().processMails(Arrays.asList(mail));
		assertEquals("New email. From Carol. see you at noon . ", speakingEngine(before).getLastSpokenText());
	}

	@Test
	public void menuOpensEntriesAndVolumeSliderStoresAndSpeaks() {
		launchReady();
		click(R.id.imgButtonLogo);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rellayout_menu_main).getVisibility());
		android.view.ViewGroup items = (android.view.ViewGroup) activity.findViewById(R.id.layout_menu_main);
		StringBuilder entries = new StringBuilder();
		// Only children holding a menuItemText view are counted. Joining their texts with | checks
		// the order of the entries as well as their names.
		for (int i = 0; i < items.getChildCount(); i++) {
			View text = items.getChildAt(i).findViewById(R.id.menuItemText);
			if (text != null) {
				entries.append(((android.widget.TextView) text).getText()).append("|");
			}
		}
		assertEquals("Settings|Speech engine settings|Mute hours|Replacements|Buy premium|About|", entries.toString());

		SeekBar volume = (SeekBar) activity.findViewById(R.id.seekBarVolume);
		volume.setProgress(3);
		TextToSpeech before = tts();
		// onStopTrackingTouch is called directly. That is the point at which the slider stores
		// READER_VOLUME, labels the level as progress / max (3 / max here) and speaks the new
		// volume.
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		assertEquals(3, Settings.getIntPref("READER_VOLUME", 0, app));
		assertEquals("3 / " + volume.getMax(), text(R.id.textVolumeLevel));
		assertEquals("Volume 3", speakingEngine(before).getLastSpokenText());

		clickMenuItem(R.string.text_menu_about);
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		clickMenuItem(R.string.text_menu_settings_tts);
		assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void unpaidBillingKeepsBasicFeaturesAndPurchaseFlowFails() {
		ReaderUtils.addAccount("ann@example.com", app);
		launchReady();
		assertEquals(View.GONE, activity.findViewById(R.id.imageViewPremium).getVisibility());
		// Without a completed purchase, the buy flow leaves IS_PREMIUM false; the default true in
		// the read shows it was written. The premium badge stays hidden.
		clickMenuItem(R.string.text_menu_buy_premium);
		assertFalse(Settings.getBooleanPref("IS_PREMIUM", true, app));
		assertEquals(View.GONE, activity.findViewById(R.id.imageViewPremium).getVisibility());
	}

	@Test
	public void trialEndRestrictsPremiumFeaturesOnceThenToasts() {
		// A first start 15 days back puts the app one day past the 14-day trial.
		long started = System.currentTimeMillis() - 15 * DAY;
		ReaderUtils.saveFirstStart(new TimeValue(started), app);
		Settings.setLongPref("INSTALL_TIME_MILIS", started, app);
		ReaderUtils.addAccount("ann@example.com", app);
		ReaderUtils.addAccount("bob@example.com", app);
		Settings.setIntPref("MAIL_CHECK_FREQ", 300000, app);
		launchReady();

		// The first ready launch after expiry shows Trial over and cuts premium state. Periodic
		// checks go to 0, the control panel is turned off, and of two accounts only the first,
		// ann, is kept.
		assertEquals("Trial over", shadowOf(latestDialog()).getTitle().toString());
		assertEquals(0, Settings.getIntPref("MAIL_CHECK_FREQ", -1, app));
		assertFalse(Settings.getBooleanPref("SHOW_CONTROL_PANEL", true, app));
		assertEquals("ann@example.com", Settings.getStringPref("GOOGLE_ACCOUNTS", "", app));

		// Premium actions now open explaining dialogs instead of acting; adding an account starts
		// no chooser.
		click(R.id.imageButtonAddAccount);
		assertEquals("More accounts", shadowOf(latestDialog()).getTitle().toString());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		click(R.id.buttonMailFreq);
		assertEquals("Periodic mail checks", shadowOf(latestDialog()).getTitle().toString());
		clickMenuItem(R.string.text_menu_mute_hours);
		assertEquals("Mute hours", shadowOf(latestDialog()).getTitle().toString());
		assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith(app.getString(R.string.dialog_msg_mute_hours_info)));

		// A second launch in a fresh process reports the ended trial with a toast.
		resetProcess();
		launchReady();
		assertEquals("The trial is over", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ratingPromptAfterConfiguredStartsOpensStore() {
		// With the rating recurrence at 3 and the install time now, the first ready launch shows
		// no dialog; the prompt comes on the launch after a process reset.
		Settings.setLongPref("INSTALL_TIME_MILIS", System.currentTimeMillis(), app);
		Settings.setIntPref("APP_START_RECURR_RATING", 3, app);
		launchReady();
		assertNull(latestDialog());
		resetProcess();

		launchReady();
		AlertDialog rate = latestDialog();
		assertEquals("Rate the app", shadowOf(rate).getTitle().toString());
		// Accepting opens the store page for the app's package and records RATING_ACCEPTED.
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals("market://details?id=com.ixrino.mail.reader", store.getDataString());
		assertTrue(Settings.getBooleanPref("RATING_ACCEPTED", false, app));
	}

	/**
	 * Returns RESULT_OK with the account name to the activity, as the chooser would, then idles so
	 * the result is handled before the caller asserts.
	 */
	private void pickAccount(Intent picker, String name) {
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
		idle();
	}
}
