/*
 * Checks that Logger.log sends the user and the entry to log.php as two URL-encoded query
 * parameters, and that an unreachable server does not hold up the caller. A local HttpServer
 * records each raw query in a blocking queue, which the test reads with a timeout.
 */
package org.velrador.vis;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class LoggerTest {

	@Test
	void logSendsUserAndEntry() throws Exception {
		BlockingQueue<String> got = new ArrayBlockingQueue<String>(10);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/vis/log.php", x -> {
			// A length of -1 sends the response with no body. The query is queued only after the
			// exchange is closed.
			x.sendResponseHeaders(200, -1);
			x.close();
			got.add(x.getRequestURI().getRawQuery());
		});
		server.start();
		String base = Prefs.current.baseURL;
		Prefs.current.baseURL = "http://localhost:" + server.getAddress().getPort() + "/vis/";
		try {
			// The space in the user and the & and = in the entry check the encoding: only if both
			// values are escaped does splitting the raw query on & give exactly two parts.
			Logger.log("anna b", "[top, get, wikipedia, A&B=c, 0]");
			String[] q = got.poll(10, TimeUnit.SECONDS).split("&");
			assertEquals(2, q.length);
			assertEquals("user=anna b", URLDecoder.decode(q[0], "utf8"));
			assertEquals("entry=[top, get, wikipedia, A&B=c, 0]", URLDecoder.decode(q[1], "utf8"));
		} finally {
			Prefs.current.baseURL = base;
			server.stop(0);
		}
	}

	@Test
	void unreachableServerDoesNotBlock() throws Exception {
		String base = Prefs.current.baseURL;
		Prefs.current.baseURL = "http://localhost:1/";
		try {
			long t = System.currentTimeMillis();
			Logger.log("u", "e");
			// Log must return within 500 ms even though nothing listens on port 1.
			assertTrue(System.currentTimeMillis() - t < 500);
		} finally {
			Prefs.current.baseURL = base;
		}
	}
}
