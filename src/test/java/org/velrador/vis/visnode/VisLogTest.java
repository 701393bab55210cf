/*
 * Serves a log over a local HttpServer whose reply the test changes between fetches. It checks
 * that trailing blank lines are dropped, that UTF-8 text such as "Köln" is decoded, and that a
 * failed fetch keeps the last text and sets failed.
 */
package org.velrador.vis.visnode;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;
import org.velrador.vis.Prefs;

import com.sun.net.httpserver.HttpServer;

class VisLogTest {

	@Test
	void fetchesTheLatestEntries() throws Exception {
		// An array, so the handler lambda sees later replacements of the text.
		String[] log = { "anna: first\n\n" };
		// Port 0 lets the system pick a free port, which is read back for the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/log.php", x -> {
			// The length header counts bytes, not chars, because "ö" takes two bytes in UTF-8.
			byte[] b = log[0].getBytes("utf8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		String base = Prefs.current.baseURL;
		Prefs.current.baseURL = "http://localhost:" + server.getAddress().getPort() + "/";
		try {
			VisLog v = new VisLog();
			v.fetch();
			assertEquals("anna: first", v.text);
			log[0] = "anna: first\nbert: [top, get, wikipedia, Köln]\n";
			v.fetch();
			assertEquals("anna: first\nbert: [top, get, wikipedia, Köln]", v.text);

			// an outage keeps what was shown
			server.stop(0);
			v.fetch();
			assertEquals("anna: first\nbert: [top, get, wikipedia, Köln]", v.text);
			assertTrue(v.failed);
		} finally {
			Prefs.current.baseURL = base;
			// Also stops the server when an assertion fails before the outage step.
			server.stop(0);
		}
	}
}
