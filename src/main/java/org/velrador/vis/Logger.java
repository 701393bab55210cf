/*
 * Each call builds its URL at once, from the base URL current at that moment, and queues the
 * request on one sender thread; a failed request is printed and dropped, never retried.
 */
package org.velrador.vis;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.velrador.util.HTTPUtils;

/**
 * Sends user log entries to the vis/server's log.php, in order, on a background thread.
 */
public class Logger {

	static ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "log sender");
		// Daemon, so pending entries don't hold the JVM open at exit and may go unsent.
		t.setDaemon(true);
		return t;
	});

	public static void log(String user, String entry) {
		final String url = Prefs.current.baseURL + "log.php?user=" + HTTPUtils.encode(user)
				+ "&entry=" + HTTPUtils.encode(entry);
		sender.execute(() -> {
			try {
				HTTPUtils.connect(new URL(url), true).close();
			} catch (IOException e) {
				System.out.println("log: " + url + " failed: " + e);
			}
		});
	}
}
