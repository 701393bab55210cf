/*
 * Checks Scripter in five ways: escaped strings read back unchanged, and an error goes to report()
 * while evaluation returns null and the Scripter carries on. It also checks that results come back
 * as Java objects, that source() runs a file in the same scope, and that a variable set on another
 * thread is seen afterwards.
 */
package org.velrador.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScripterTest {

	static class Recorder extends Scripter {
		List<String> errors = new ArrayList<String>();

		/**
		 * Keeps each reported error so that the tests can count and read them.
		 */
		protected void report(String error) {
			errors.add(error);
		}
	}

	@Test
	void escapedValueReadsBackUnchanged() {
		// Both kinds of quote, a backslash, CR, LF and U+2028 must all survive escape() followed
		// by evaluation.
		String s = "it's \"quoted\" \\ back\nslash\r\n\u2028end";
		assertEquals(s, new Scripter().evaluate("'" + Scripter.escape(s) + "'"));
	}

	@Test
	void errorIsReportedAndScripterGoesOn() {
		Recorder r = new Recorder();
		// A syntax error and a reference to an unknown name each give null and add one report.
		assertNull(r.evaluate("var a = ;"));
		assertNull(r.evaluate("undefinedThing.x"));
		assertEquals(2, r.errors.size());
		assertTrue(r.errors.get(1).contains("undefinedThing"), r.errors.get(1));
		assertEquals(3, ((Number) r.evaluate("1+2")).intValue());
	}

	@Test
	void valuesComeBackAsJava() {
		Scripter s = new Scripter();
		List<String> list = new ArrayList<String>();
		s.put("list", list);
		assertEquals("ab", s.evaluate("list.add('a'); var t='a'; t+'b'"));
		assertEquals(List.of("a"), list);
		// A Java object put into the scope comes back as the same object.
		assertSame(list, s.evaluate("list"));
		assertNull(s.evaluate("var u;"));
	}

	@Test
	void sourceRunsFileInSameScope(@TempDir Path dir) throws Exception {
		File f = dir.resolve("a.vs").toFile();
		Files.writeString(f.toPath(), "var x = 40;\n x + 2");
		Recorder s = new Recorder();
		assertEquals(42, ((Number) s.source(f.getPath())).intValue());
		// and from a script, with the variable kept
		assertEquals(42, ((Number) s.evaluate("source('" + Scripter.escape(f.getPath()) + "'); x+2")).intValue());
		// A missing file gives null and is the single error counted below.
		assertNull(s.source(dir.resolve("missing.vs").toString()));
		assertEquals(1, s.errors.size());
	}

	@Test
	void threadsShareOneScope() throws Exception {
		Scripter s = new Scripter();
		s.evaluate("var n = 1;");
		// The change made on the other thread is seen once join() returns.
		Thread t = new Thread(() -> s.evaluate("n = n + 1;"));
		t.start();
		t.join();
		assertEquals(2, ((Number) s.evaluate("n")).intValue());
	}
}
