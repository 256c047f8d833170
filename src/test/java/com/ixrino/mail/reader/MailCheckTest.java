/*
 * Tests the mail check from end to end under Robolectric. A local feed server holds the mailboxes,
 * and the device accounts carry tokens the server accepts. Each test drives the app through
 * buttons, the frequency dialog, the widget or a UI broadcast, then checks the broadcasts, toasts,
 * dialogs and spoken texts that result.
 */
package com.ixrino.mail.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.ixrino.mail.reader.activity.Settings;
import com.ixrino.mail.reader.service.ReaderService;
import com.ixrino.mail.reader.util.ReaderUtils;
import com.ixrino.mail.reader.widget.CheckerWidget;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MailCheckTest extends AppTestSupport {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The first account has one mail at 09:00 and the second has two, at 08:00 and 10:00. Each
	 * device token matches the one in its mailbox. Adding the first account before the second sets
	 * the order in which accounts are checked.
	 */
	private File twoAccountsServed() throws Exception {
		File mailbox = folder.newFolder("mailbox");
		token(mailbox, "ann@example.com", "token-ann");
		mail(mailbox, "ann@example.com", "1", "Bob Brown <bob@example.com>", "Lunch", "Fri, 18 Dec 2026 09:00:00 +0000", "Noon?");
		token(mailbox, "dan@example.com", "token-dan");
		mail(mailbox, "dan@example.com", "1", "Eve <eve@example.com>", "Tickets", "Fri, 18 Dec 2026 08:00:00 +0000", "Booked.");
		mail(mailbox, "dan@example.com", "2", "Carol <carol@example.com>", "Report", "Fri, 18 Dec 2026 10:00:00 +0000", "Attached.");
		serveFeed(mailbox);
		deviceAccount("ann@example.com", "token-ann");
		deviceAccount("dan@example.com", "token-dan");
		ReaderUtils.addAccount("ann@example.com", app);
		ReaderUtils.addAccount("dan@example.com", app);
		return mailbox;
	}

	private boolean broadcastWith(String extra) {
		// Searches every broadcast sent since the last clear, so tests clear the list before a
		// step whose broadcasts they check.
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.hasExtra(extra));
	}

	/** Lets the engine finish each utterance until the reading ends. */
	private void finishReading(ShadowTextToSpeech engine, int utterances) {
		// Waits for both the expected number of utterances and the finished reading state.
		waitUntil(() -> engine.getSpokenTextList().size() >= utterances && broadcastWith("READING_STATE_FINISHED"));
	}

	@Test
	public void checkNowSpeaksNewMailsThenOffersTheLastOnesAgain() throws Exception {
		twoAccountsServed();
		launchReady();
		TextToSpeech before = tts();
		click(R.id.imageButtonCheckNow);
		assertTrue(ShadowToast.showedToast("Working, please wait..."));
		ShadowTextToSpeech engine = speakingEngine(before);
		finishReading(engine, 3);
		List<String> spoken = engine.getSpokenTextList();
		// Three mails in all. The first account is checked first, and the second account's mails
		// come oldest first, 08:00 before 10:00. Only the first utterance carries the count, and
		// each account is announced before its first mail.
		assertEquals("3 new emails. Account ann. From Bob Brown. Subject Lunch. ", spoken.get(0));
		assertEquals("Account dan.  From Eve. Subject Tickets. ", spoken.get(1));
		assertEquals("From Carol. Subject Report. ", spoken.get(2));
		assertEquals(3, ReaderUtils.getLastMails(app).getMails().size());

		// A second check finds nothing, because each account's last-read time moved to its newest
		// mail. It shows the Nothing new dialog exactly once.
		click(R.id.textCheckNow);
		waitUntil(() -> broadcastWith("MAIL_NOTHING_NEW"));
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& "Nothing new".equals(shadowOf((AlertDialog) d).getTitle().toString())).count());
		TextToSpeech reading = tts();
		shadowOf(app).clearBroadcastIntents();
		// The dialog's positive button reads the saved last mails again, which must give the same
		// three utterances on a new engine.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowTextToSpeech repeat = speakingEngine(reading);
		finishReading(repeat, 3);
		assertEquals(spoken, repeat.getSpokenTextList());
	}

	@Test
	public void refusedTokenShowsFailureToast() throws Exception {
		File mailbox = twoAccountsServed();
		// Replacing the second account's token in the mailbox makes the feed refuse that account's
		// device token. The toast shows the failure reason: the account, a colon and the message.
		token(mailbox, "dan@example.com", "another-token");
		launchReady();
		click(R.id.imageButtonCheckNow);
		waitUntil(() -> broadcastWith("MAIL_CHECK_FAILED"));
		assertTrue(ShadowToast.showedToast("dan@example.com: mail feed answered 401 Unauthorized"));
	}

	@Test
	public void frequencyRearmsCheckerAndOffStopsIt() throws Exception {
		twoAccountsServed();
		launchReady();
		click(R.id.buttonMailFreq);
		// Item 1 is every five minutes, stored as 300000 ms. No check runs after four minutes of
		// looper time, and one starts at the fifth.
		shadowOf(latestDialog()).clickOnItem(1);
		idle();
		assertEquals(300000, Settings.getIntPref("MAIL_CHECK_FREQ", 0, app));
		assertEquals("Every 5 minutes", text(R.id.buttonMailFreq));
		shadowOf(app).clearBroadcastIntents();
		idleFor(Duration.ofMinutes(4));
		assertFalse(broadcastWith("MAILCHECK_RUNNING"));
		idleFor(Duration.ofMinutes(1));
		assertTrue(broadcastWith("MAILCHECK_RUNNING"));
		waitUntil(() -> broadcastWith("MAILCHECK_FINISHED"));

		click(R.id.buttonMailFreq);
		// Choosing item 2 and then item 0 leaves the frequency at 0, after which forty idle
		// minutes start no check.
		shadowOf(latestDialog()).clickOnItem(2);
		click(R.id.buttonMailFreq);
		shadowOf(latestDialog()).clickOnItem(0);
		idle();
		assertEquals(0, Settings.getIntPref("MAIL_CHECK_FREQ", -1, app));
		shadowOf(app).clearBroadcastIntents();
		idleFor(Duration.ofMinutes(40));
		assertFalse(broadcastWith("MAILCHECK_RUNNING"));
	}

	@Test
	public void widgetTapChecksWithProgressAndToastsWhatItAsked() throws Exception {
		// The handler blocks on this latch, which keeps the first check running so the widget's
		// progress state can be observed.
		CountDownLatch feedAnswers = new CountDownLatch(1);
		HttpServer slowFeed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slowFeed.createContext("/", exchange -> {
			try {
				feedAnswers.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// A feed with no entries parses to an empty list, so this check ends with no new mail.
			byte[] empty = "<feed version=\"0.3\"><fullcount>0</fullcount></feed>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, empty.length);
			exchange.getResponseBody().write(empty);
			exchange.close();
		});
		slowFeed.start();
		Settings.setStringPref(C.PrefKey.MAIL_FEED_URL, "http://127.0.0.1:" + slowFeed.getAddress().getPort() + "/", app);
		deviceAccount("ann@example.com", "token-ann");
		ReaderUtils.addAccount("ann@example.com", app);
		Robolectric.buildService(ReaderService.class).create();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(CheckerWidget.class, R.layout.widget_checker);

		widgets.getViewFor(id).findViewById(R.id.imgButtonWidgetSwitch).performClick();
		idle();
		assertTrue(broadcastWith("MAILCHECK_RUNNING"));
		// While the check runs, the widget shows its flipper and hides the switch button.
		assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.viewFlipper).getVisibility());
		assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.imgButtonWidgetSwitch).getVisibility());

		feedAnswers.countDown();
		waitUntil(() -> broadcastWith("MAILCHECK_FINISHED"));
		slowFeed.stop(0);
		assertEquals("No new mail to read", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.viewFlipper).getVisibility());

		File mailbox = folder.newFolder("mailbox");
		token(mailbox, "ann@example.com", "token-ann");
		mail(mailbox, "ann@example.com", "1", "Bob <bob@example.com>", "Lunch", "Fri, 18 Dec 2026 09:00:00 +0000", "Noon?");
		serveFeed(mailbox);
		shadowOf(app).clearBroadcastIntents();
		// This tap reads the new mail. The broadcast-triggered check after it then finds nothing
		// new and shows the working toast.
		widgets.getViewFor(id).findViewById(R.id.imgButtonWidgetSwitch).performClick();
		waitUntil(() -> broadcastWith("MAILCHECK_FINISHED"));
		shadowOf(app).clearBroadcastIntents();
		app.sendBroadcast(new Intent("com.ixrino.mail.reader.UI_ACTION").putExtra("MAIL_CHECK_NOW", true));
		waitUntil(() -> broadcastWith("MAILCHECK_FINISHED"));
		assertTrue(broadcastWith("MAIL_NOTHING_NEW"));
		assertEquals("Working, please wait...", ShadowToast.getTextOfLatestToast());

		// With no account left, the check still finishes, with the no-account text, and the switch
		// button shows again.
		ReaderUtils.removeAccount("ann@example.com", app);
		shadowOf(app).clearBroadcastIntents();
		widgets.getViewFor(id).findViewById(R.id.imgButtonWidgetSwitch).performClick();
		waitUntil(() -> broadcastWith("MAILCHECK_FINISHED"));
		assertEquals("No mail account is set", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.imgButtonWidgetSwitch).getVisibility());
	}
}
