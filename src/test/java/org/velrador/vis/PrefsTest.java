/*
 * Checks that Prefs.parse reads name=value pairs onto a clone of the defaults, that save and load
 * round-trip the values, and that a bad, unknown or incomplete entry is skipped while the entries
 * after it are still read, both from arguments and from a file.
 */
package org.velrador.vis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrefsTest {

	@Test
	void parseSaveLoadRoundTrip(@TempDir Path dir) throws Exception {
		File saved = Prefs.file;
		// Saving goes to a temp file instead of the real preferences; the old target is restored
		// in finally.
		Prefs.file = dir.resolve("prefs").toFile();
		try {
			Prefs p = Prefs.defaults.clone();
			// The start value holds a real newline and two backslash characters, since "\\\\" in
			// Java source is two characters. Both must survive save and load.
			p.parse(new String[] { "hud=false", "timeout=1234", "font=Serif", "start=a('x=1\\\\n')\nb()" });
			assertFalse(p.hud);
			assertEquals(1234, p.timeout);
			p.save();
			Prefs q = Prefs.load(Prefs.file);
			assertFalse(q.hud);
			assertEquals(1234, q.timeout);
			assertEquals("Serif", q.font);
			// the script keeps its line break and its backslashes
			assertEquals("a('x=1\\\\n')\nb()", q.start);
			assertTrue(Prefs.defaults.hud, "defaults stay untouched");
		} finally {
			Prefs.file = saved;
		}
	}

	@Test
	void badValueKeepsTheOldOne(@TempDir Path dir) throws Exception {
		Prefs p = Prefs.defaults.clone();
		// Timeout and hud keep their defaults. The unknown name and the bare "verbose", which has
		// no =, change nothing.
		p.parse(new String[] { "timeout=abc", "hud=maybe", "nosuchpref=1", "verbose" , "debug=true" });
		assertEquals(Prefs.defaults.timeout, p.timeout);
		assertTrue(p.hud);
		assertFalse(p.verbose);
		assertTrue(p.debug, "good values after bad ones are still read");

		// a damaged file loads like the command line does
		File f = dir.resolve("prefs").toFile();
		// An empty value keeps the default, and the # line is skipped.
		Files.writeString(f.toPath(), "# comment\ntimeout=\nthumbpixels=77\n");
		Prefs q = Prefs.load(f);
		assertEquals(Prefs.defaults.timeout, q.timeout);
		assertEquals(77, q.thumbpixels);
	}
}
