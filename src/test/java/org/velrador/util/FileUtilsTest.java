/*
 * Checks FileUtils. getNextFreeFile returns the given name while that file is free and otherwise
 * numbers the name before its extension. fileTypeColor picks a colour by extension.
 */
package org.velrador.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

	@TempDir
	Path dir;

	@Test
	void nextFreeFileCountsUpAndMakesDirs() throws Exception {
		String name = dir.resolve("scripts/melfa.vs").toString();
		File f = FileUtils.getNextFreeFile(name);
		assertEquals(name, f.getPath());
		// The call creates the missing parent directories.
		assertTrue(f.getParentFile().isDirectory());

		assertTrue(f.createNewFile());
		File f1 = FileUtils.getNextFreeFile(name);
		// With melfa.vs taken, the number goes before the extension: first melfa1.vs, then
		// melfa2.vs.
		assertEquals("melfa1.vs", f1.getName());
		assertTrue(f1.createNewFile());
		assertEquals("melfa2.vs", FileUtils.getNextFreeFile(name).getName());

		// no extension, and a dot in a directory name is no extension
		File plain = dir.resolve("a.b/notes").toFile();
		plain.getParentFile().mkdirs();
		plain.createNewFile();
		assertEquals("notes1", FileUtils.getNextFreeFile(plain.getPath()).getName());
	}

	@Test
	void colourPerExtension() {
		// Neither the directory nor the letter case of the name changes the colour.
		assertEquals(FileUtils.fileTypeColor("a/x.png"), FileUtils.fileTypeColor("B.PNG"));
		assertNotEquals(FileUtils.fileTypeColor("x.png"), FileUtils.fileTypeColor("x.java"));
		// no extension: grey, whatever the directory is called
		assertEquals(FileUtils.fileTypeColor("README"), FileUtils.fileTypeColor("a.d/Makefile"));
		// The test checks for grey by requiring equal red and green parts.
		assertEquals(FileUtils.fileTypeColor("README").x, FileUtils.fileTypeColor("README").y);
	}
}
