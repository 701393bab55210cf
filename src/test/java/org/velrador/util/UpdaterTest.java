/*
 * Checks that Updater fetches a listed file only when the server's copy is newer or the local copy
 * is missing, that a fetched file gets the server's modification time, and that an unreachable
 * server ends the run without an exception. A local HttpServer on a free port plays the update
 * site. Each test points the global Prefs.current.baseURL at it and restores the old value in
 * finally, so later tests see their own settings.
 */
package org.velrador.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.velrador.vis.Prefs;

import com.sun.net.httpserver.HttpServer;

class UpdaterTest {

	static final String DIR = "target/updatertest/";
	/**
	 * Rounded down to whole seconds because an RFC 1123 Last-Modified header carries no
	 * milliseconds. For example, 1234567 ms becomes 1234000, so a fetched file's time can equal
	 * NOW - 1000000 exactly.
	 */
	static final long NOW = System.currentTimeMillis() / 1000 * 1000;

	/** Serves path at "files/path" with the given time and content "server". */
	static void serve(HttpServer server, String path, long time) {
		// Each file gets its own context, and its body is always the six bytes of "server", which
		// matches the declared length of 6.
		server.createContext("/files/" + path, x -> {
			x.getResponseHeaders().add("Last-Modified",
					DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC)));
			x.sendResponseHeaders(200, 6);
			x.getResponseBody().write("server".getBytes());
			x.close();
		});
	}

	/**
	 * Writes "local" under DIR, creating parent directories first, and backdates the file so the
	 * test controls which side counts as newer.
	 */
	static File local(String path, long time) throws Exception {
		File f = new File(DIR + path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), "local");
		f.setLastModified(time);
		return f;
	}

	@Test
	void fetchesOnlyNewerFiles() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/update.php", x -> {
			// The listing has one path per line and names three served files plus ../escape.txt,
			// for which no context is created.
			byte[] b = (DIR + "newer.txt\n" + DIR + "older.txt\n" + DIR + "sub/missing.txt\n../escape.txt\n").getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		serve(server, DIR + "newer.txt", NOW - 1000000);
		serve(server, DIR + "older.txt", NOW - 2000000);
		serve(server, DIR + "sub/missing.txt", NOW - 3000000);
		server.start();
		// Here the server copy of newer.txt is newer (NOW - 1000000 against NOW - 2000000), so it
		// must be replaced; for older.txt the times are swapped, so it must stay "local".
		File newer = local("newer.txt", NOW - 2000000);
		File older = local("older.txt", NOW - 1000000);
		File missing = new File(DIR + "sub/missing.txt");
		// Deleted so the file is missing even when an earlier run left it behind.
		missing.delete();
		String base = Prefs.current.baseURL;
		Prefs.current.baseURL = "http://localhost:" + server.getAddress().getPort() + "/";
		try {
			new Updater().run();
			assertEquals("server", Files.readString(newer.toPath()));
			assertEquals(NOW - 1000000, newer.lastModified(), "keeps the server's time");
			assertEquals("local", Files.readString(older.toPath()));
			assertEquals("server", Files.readString(missing.toPath()));
		} finally {
			Prefs.current.baseURL = base;
			server.stop(0);
		}
	}

	@Test
	void unreachableServerEndsQuietly() {
		String base = Prefs.current.baseURL;
		int wait = Updater.WAIT;
		// Port 1 on localhost normally has no listener, so the connection fails at once.
		Prefs.current.baseURL = "http://localhost:1/";
		// Set to 0 for this run and restored in finally.
		Updater.WAIT = 0;
		try {
			assertDoesNotThrow(() -> new Updater().run());
		} finally {
			Prefs.current.baseURL = base;
			Updater.WAIT = wait;
		}
	}
}
