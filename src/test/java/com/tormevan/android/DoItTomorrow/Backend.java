/*
 * Reads the sync server's address from the dit.sync_server_url property. ensureRunning starts that
 * server once per JVM on the address's port, with NOTICES as its notices file. call sends HTTP
 * requests to it as another device would and returns status, body and Etag together in an Answer.
 */
package com.tormevan.android.DoItTomorrow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.UUID;

import server.SyncServer;

/**
 * The stand-in sync server (stubs/server) at the address that the build gives the app in the
 * system property dit.sync_server_url, and a second device's calls to it.
 */
public final class Backend {

	/** The notices file the tests' server reads; a test that writes it deletes it again. */
	public static final Path NOTICES = Paths.get("target/notices/notices.json");

	private Backend() {
	}

	public static String url() {
		// Returns null when the build sets no such property; ensureRunning and call then throw.
		return System.getProperty("dit.sync_server_url");
	}

	/**
	 * Starts the server unless it already runs in this JVM (each Robolectric sandbox loads this
	 * class anew, but all of them share the port).
	 */
	public static synchronized void ensureRunning() throws IOException {
		Files.createDirectories(NOTICES.getParent());
		try {
			SyncServer.start(URI.create(url()).getPort(), NOTICES);
		} catch (BindException alreadyRunning) {
			// started by another sandbox of this JVM
		}
	}

	/** An email no other test uses. */
	public static String newEmail() {
		return "user-" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
	}

	/** Answer of one request: status, body and Etag. */
	public static final class Answer {
		public final int status;
		public final String body;
		public final String etag;

		Answer(int status, String body, String etag) {
			this.status = status;
			this.body = body;
			this.etag = etag;
		}
	}

	/** One request as another device sends it, with the account's credential. */
	public static Answer call(String method, String path, String email, String password,
			String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
		c.setRequestMethod(method);
		if (email != null) {
			// The email is lower-cased before encoding, so User@x and user@x send the same
			// credential. A null password is written as the text null.
			String credential = email.toLowerCase() + ":" + password;
			c.setRequestProperty("Authorization", "Basic " + Base64.getUrlEncoder()
					.encodeToString(credential.getBytes(StandardCharsets.UTF_8)));
		}
		// With no body, no output stream is opened and no Content-Type is sent.
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		int status = c.getResponseCode();
		// Error statuses arrive on the error stream, which may be null; in that case the body is
		// an empty string rather than an exception.
		InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(bytes);
			in.close();
		}
		// etag is null when the answer carries no Etag header.
		return new Answer(status, bytes.toString(StandardCharsets.UTF_8), c.getHeaderField("Etag"));
	}
}
