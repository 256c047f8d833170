package com.ixrino.mail.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.ixrino.mail.reader.activity.Settings;
import com.ixrino.mail.reader.bo.MailEntry;
import com.ixrino.mail.reader.util.GmailChecker;
import com.ixrino.mail.reader.util.ReaderUtils;
import com.ixrino.mail.reader.util.StatSender;
import com.ixrino.net.forms.FirstFormData;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestSupport {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Calls the private checkAccount of the shared GmailChecker by reflection and returns the
	 * mails it treats as new for one account.
	 */
	private List<MailEntry> check(String account) throws Exception {
		return ReflectionHelpers.callInstanceMethod(GmailChecker.getInstance(app), "checkAccount",
				ReflectionHelpers.ClassParameter.from(String.class, account));
	}

	@Test
	public void feedReadsOnlyMailsIssuedAfterTheLastReadOneOldestFirst() throws Exception {
		File mailbox = folder.newFolder();
		token(mailbox, "ann@example.com", "t");
		mail(mailbox, "ann@example.com", "1", "Bob <bob@example.com>", "Old", "Fri, 18 Dec 2026 08:00:00 +0000", "x");
		serveFeed(mailbox);
		deviceAccount("ann@example.com", "t");
		assertEquals(1, check("ann@example.com").size());
		// The first check reads the single mail and moves the account's last-read mark to the
		// value later checks compare against.
		assertEquals(1797580800000L, Settings.getLongPref("ann@example.comLAST_EMAIL_READ", 0L, app));

		mail(mailbox, "ann@example.com", "2", "Carol <carol@example.com>", "New", "Fri, 18 Dec 2026 09:00:00 +0000", "y");
		mail(mailbox, "ann@example.com", "3", "Dan <dan@example.com>", "Newer", "Fri, 18 Dec 2026 10:00:00 +0000", "z");
		List<MailEntry> mails = check("ann@example.com");
		assertEquals(2, mails.size());
		assertEquals("New", mails.get(0).getSubject());
		assertEquals("carol@example.com", mails.get(0).getFromEmail());
		assertEquals("Carol", mails.get(0).getFromName());
		assertEquals("y", mails.get(0).getSummary());
		assertTrue(mails.get(0).getMailUrl().contains("message_id=2"));
		assertEquals("Newer", mails.get(1).getSubject());
		// A third check finds nothing because the mark now covers both mails.
		assertEquals(0, check("ann@example.com").size());
	}

	@Test
	public void feedEntryWithMissingFieldsIsReadAndMalformedFeedFails() throws Exception {
		// One entry lacks an author and one lacks an issued date. Only the dated one is returned,
		// with an empty sender name and an empty summary.
		String feed = "<feed version=\"0.3\"><entry><title>No author</title>"
				+ "<issued>2026-12-18T10:00:00Z</issued></entry><entry><title>No date</title></entry></feed>";
		List<MailEntry> mails = ReflectionHelpers.callStaticMethod(GmailChecker.class, "parseFeed",
				ReflectionHelpers.ClassParameter.from(String.class, "ann@example.com"),
				ReflectionHelpers.ClassParameter.from(java.io.InputStream.class,
						new java.io.ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8))));
		assertEquals(1, mails.size());
		assertEquals("", mails.get(0).getFromName());
		assertEquals("", mails.get(0).getShortSummary(10));

		// A body cut off mid-element makes the check fail with a MAIL_CHECK_FAILED broadcast.
		// checkNow returns before that, hence waitUntil, and the last-read mark stays at 0.
		Settings.setStringPref(C.PrefKey.MAIL_FEED_URL, servedBody("<feed><entry><title>cut"), app);
		deviceAccount("ann@example.com", "t");
		ReaderUtils.addAccount("ann@example.com", app);
		GmailChecker.getInstance(app).checkNow();
		waitUntil(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.hasExtra("MAIL_CHECK_FAILED")));
		assertEquals(0L, Settings.getLongPref("ann@example.comLAST_EMAIL_READ", 0L, app));
	}

	@Test
	public void summaryKeepsTheAskedWordCount() {
		MailEntry mail = new MailEntry("ann@example.com");
		mail.setSummary("one two three four five six seven eight nine ten eleven twelve");
		// Asking for 10 of twelve words keeps the first ten, each followed by a space, so the
		// result ends in a space.
		assertEquals("one two three four five six seven eight nine ten ", mail.getShortSummary(10));
	}

	@Test
	public void firstRunStatisticsArePostedAndRetriedAfterFailure() throws Exception {
		List<String> bodies = new CopyOnWriteArrayList<String>();
		HttpServer form = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The form endpoint answers 500 to the first post and 200 to each later one, and records
		// every body so retries can be counted.
		form.createContext("/", exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			int code = bodies.size() == 1 ? 500 : 200;
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
		});
		form.start();
		try {
			android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3");
			FirstFormData data = new FirstFormData();
			data.setContext(app);
			String url = "http://127.0.0.1:" + form.getAddress().getPort() + "/formResponse";
			// The body is there right after sendOnce returns. It begins with the manufacturer
			// field, URL-encoded.
			StatSender.getInstance().sendOnce(url, data.getFormData());
			assertEquals(1, bodies.size());
			assertTrue(bodies.get(0).startsWith("entry_757211094=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8") + "&entry_683731527="));

			// After the failure nothing is resent within 9 minutes. The retry comes at the
			// 10-minute mark with an identical body, and once it succeeds no further post arrives
			// in the next 30 minutes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
			assertEquals(1, bodies.size());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
			assertEquals(2, bodies.size());
			assertEquals(bodies.get(0), bodies.get(1));
			idleFor(Duration.ofMinutes(30));
			assertEquals(2, bodies.size());
		} finally {
			// The server is stopped in finally so its port is freed even when an assertion fails.
			form.stop(0);
		}
	}

	/**
	 * Serves the given body with status 200 on every path and returns the base URL, used here as
	 * the feed URL.
	 */
	private static String servedBody(String body) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
}
