package com.ixrino.mail.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrino.feed.FeedServer;
import com.ixrino.mail.reader.activity.MainActivity;
import com.ixrino.mail.reader.activity.Settings;
import com.ixrino.mail.reader.service.ReaderService;
import com.ixrino.mail.reader.util.GmailChecker;
import com.ixrino.mail.reader.util.StatSender;
import com.ixrino.mail.reader.util.Talker;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for the tests: starts the app and the services it asks for, lets the
 * speech engine report in, serves mailboxes through the feed replacement.
 */
public abstract class AppTestSupport {

	protected Application app;
	protected ActivityController<MainActivity> screen;
	protected MainActivity activity;
	protected ReaderService service;
	private FeedServer feedServer;

	@Before
	public void setUpDevice() {
		app = RuntimeEnvironment.getApplication();
		Settings.setBooleanPref("STATS_FIRST_SENT", true, app);
		Settings.setStringPref(C.PrefKey.MAIL_FEED_URL, "http://127.0.0.1:9/mail/feed/atom", app);
		network(true);
	}

	/** The device's Wi-Fi and mobile networks, both connected or both down. */
	protected void network(boolean connected) {
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
			ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			connectivity.setNetworkInfo(type, info);
		}
	}

	/** The app's singletons outlive a test in the sandbox; a new process starts without them. */
	@After
	public void resetProcess() {
		if (feedServer != null) {
			feedServer.stop();
		}
		ReflectionHelpers.setStaticField(Talker.class, "talker", null);
		ReflectionHelpers.setStaticField(GmailChecker.class, "instance", null);
		ReflectionHelpers.setStaticField(StatSender.class, "sender", null);
		ReflectionHelpers.setStaticField(ReaderService.class, "isRunning", false);
		ReflectionHelpers.setStaticField(ReaderService.class, "ttsInitialized", false);
		ReflectionHelpers.setStaticField(ReaderService.class, "engineLocale", null);
		ReflectionHelpers.setStaticField(ReaderService.class, "talker", null);
		C.debugMode = false;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	protected static void waitUntil(BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	/** Launches MainActivity and creates the service it starts, as the host does. */
	protected MainActivity launch() {
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		activity = screen.get();
		service = Robolectric.buildService(ReaderService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1).get();
		return activity;
	}

	/** Launches the app and lets the speech engine report in, until the options show. */
	protected MainActivity launchReady() {
		launch();
		engineReports(TextToSpeech.SUCCESS);
		waitUntil(() -> activity.findViewById(R.id.rellayoutMiddle).getVisibility() == View.VISIBLE);
		return activity;
	}

	protected static TextToSpeech tts() {
		return ShadowTextToSpeech.getLastTextToSpeechInstance();
	}

	protected static void engineReports(int status) {
		shadowOf(tts()).getOnInitListener().onInit(status);
		idle();
	}

	/** Waits for the Talker to open a new engine, lets it report in, returns what it speaks. */
	protected static ShadowTextToSpeech speakingEngine(TextToSpeech before) {
		waitUntil(() -> tts() != before);
		engineReports(TextToSpeech.SUCCESS);
		return shadowOf(tts());
	}

	protected void click(int viewId) {
		activity.findViewById(viewId).performClick();
		idle();
	}

	/** Opens the main menu from the logo and clicks the entry with the given text. */
	protected void clickMenuItem(int textId) {
		click(R.id.imgButtonLogo);
		ViewGroup items = (ViewGroup) activity.findViewById(R.id.layout_menu_main);
		for (int i = 0; i < items.getChildCount(); i++) {
			TextView text = (TextView) items.getChildAt(i).findViewById(R.id.menuItemText);
			if (text != null && text.getText().toString().equals(app.getString(textId))) {
				items.getChildAt(i).findViewById(R.id.itemLayout).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + app.getString(textId));
	}

	protected static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String text(int viewId) {
		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}

	/** An account on the device whose token the feed replacement accepts. */
	protected void deviceAccount(String name, String token) {
		AccountManager accountManager = AccountManager.get(app);
		Account account = new Account(name, "com.google");
		shadowOf(accountManager).addAccount(account);
		accountManager.setAuthToken(account, "oauth2:https://mail.google.com/mail/feed/atom", token);
	}

	/** Writes a message file into the mailbox of the feed replacement. */
	protected static void mail(File mailbox, String account, String name, String from, String subject, String date,
			String body) throws Exception {
		File folder = new File(mailbox, account);
		folder.mkdirs();
		Files.writeString(new File(folder, name).toPath(),
				"From: " + from + "\nSubject: " + subject + "\nDate: " + date + "\n\n" + body + "\n");
	}

	/** Serves the mailbox and points the app's feed setting at it. */
	protected void serveFeed(File mailbox) throws Exception {
		feedServer = new FeedServer(mailbox);
		int port = feedServer.start(0);
		Settings.setStringPref(C.PrefKey.MAIL_FEED_URL, "http://127.0.0.1:" + port + "/mail/feed/atom", app);
	}

	protected static void token(File mailbox, String account, String token) throws Exception {
		File folder = new File(mailbox, account);
		folder.mkdirs();
		Files.writeString(new File(folder, ".token").toPath(), token);
	}
}
