// Working replacement for the mail service's unread-mail Atom feed (GET /mail/feed/atom), which
// can't be had here. It serves a mailbox folder that holds one folder per account, named by the
// account's address; each holds a ".token" file with the account's bearer token and one plain
// message file per unread mail: From, Subject and Date (RFC 822) headers, a blank line, the body.
// Start: java -cp target/classes com.ixrino.feed.FeedServer <port> <mailbox folder>
package com.ixrino.feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FeedServer {

	private static final int SUMMARY_LENGTH = 100;

	private final File mailbox;
	private HttpServer server;

	public FeedServer(File mailbox) {
		this.mailbox = mailbox;
	}

	public static void main(String[] args) throws IOException {
		FeedServer feedServer = new FeedServer(new File(args[1]));
		int port = feedServer.start(Integer.parseInt(args[0]));
		System.out.println("Feed at http://127.0.0.1:" + port + "/mail/feed/atom");
	}

	/**
	 * Starts serving on 127.0.0.1 and returns the port; port 0 takes a free one.
	 */
	public int start(int port) throws IOException {
		// Unlike the real feed, which is served over HTTPS, this listens on loopback with plain
		// HTTP.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/mail/feed/atom", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				// A token counts when it equals the trimmed contents of some account's .token
				// file; nothing is checked with an authorization server, so any string written
				// there grants access.
				File account = (authorization != null && authorization.startsWith("Bearer "))
						? accountFor(authorization.substring("Bearer ".length()).trim()) : null;
				byte[] body;
				if (account == null) {
					body = "Unauthorized".getBytes(StandardCharsets.UTF_8);
					exchange.sendResponseHeaders(401, body.length);
				} else {
					body = feed(account).getBytes(StandardCharsets.UTF_8);
					exchange.getResponseHeaders().set("Content-Type", "application/atom+xml; charset=UTF-8");
					exchange.sendResponseHeaders(200, body.length);
				}
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private File accountFor(String token) throws IOException {
		File[] accounts = mailbox.listFiles();
		if (accounts != null) {
			for (File account : accounts) {
				File tokenFile = new File(account, ".token");
				if (tokenFile.isFile() && read(tokenFile).trim().equals(token)) {
					return account;
				}
			}
		}
		return null;
	}

	private String feed(File account) throws IOException {
		List<Message> messages = new ArrayList<Message>();
		for (File file : account.listFiles()) {
			// Every message file counts as unread: nothing marks a mail read, so an entry stays in
			// the feed until its file is removed.
			if (file.isFile() && !file.getName().startsWith(".")) {
				messages.add(new Message(file.getName(), read(file)));
			}
		}
		messages.sort((a, b) -> b.date.compareTo(a.date));
		SimpleDateFormat atomDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		atomDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<feed version=\"0.3\" xmlns=\"http://purl.org/atom/ns#\">\n")
				.append("<title>Inbox for ").append(escape(account.getName())).append("</title>\n")
				.append("<tagline>New messages in your inbox</tagline>\n")
				.append("<fullcount>").append(messages.size()).append("</fullcount>\n")
				.append("<modified>").append(atomDate.format(new Date())).append("</modified>\n");
		for (Message message : messages) {
			String date = atomDate.format(message.date);
			xml.append("<entry>\n")
					.append("<title>").append(escape(message.subject)).append("</title>\n")
					.append("<summary>").append(escape(message.summary)).append("</summary>\n")
					.append("<link rel=\"alternate\" href=\"http://127.0.0.1/mail?account=")
					.append(escape(account.getName())).append("&amp;message_id=").append(escape(message.id))
					.append("\" type=\"text/html\" />\n")
					.append("<modified>").append(date).append("</modified>\n")
					.append("<issued>").append(date).append("</issued>\n")
					.append("<id>tag:mail,2004:").append(escape(message.id)).append("</id>\n")
					.append("<author>\n<name>").append(escape(message.fromName)).append("</name>\n")
					.append("<email>").append(escape(message.fromEmail)).append("</email>\n</author>\n")
					.append("</entry>\n");
		}
		return xml.append("</feed>\n").toString();
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * One message file: headers up to the first blank line, then the body.
	 */
	private static class Message {
		final String id;
		String fromName = "";
		String fromEmail = "";
		String subject = "";
		Date date = new Date(0);
		final String summary;

		Message(String id, String text) {
			this.id = id;
			String[] parts = text.replace("\r\n", "\n").split("\n\n", 2);
			for (String header : parts[0].split("\n")) {
				int colon = header.indexOf(':');
				if (colon < 0) {
					continue;
				}
				String name = header.substring(0, colon).trim();
				String value = header.substring(colon + 1).trim();
				if (name.equalsIgnoreCase("From")) {
					int open = value.indexOf('<');
					if (open >= 0) {
						fromName = value.substring(0, open).replace("\"", "").trim();
						fromEmail = value.substring(open + 1, value.indexOf('>', open));
					} else {
						fromEmail = value;
					}
				} else if (name.equalsIgnoreCase("Subject")) {
					subject = value;
				} else if (name.equalsIgnoreCase("Date")) {
					try {
						date = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(value);
					} catch (java.text.ParseException e) {
						throw new IllegalArgumentException("bad Date header in " + id + ": " + value, e);
					}
				}
			}
			String body = parts.length > 1 ? parts[1].trim().replaceAll("\\s+", " ") : "";
			summary = body.length() > SUMMARY_LENGTH ? body.substring(0, SUMMARY_LENGTH) : body;
		}
	}
}
