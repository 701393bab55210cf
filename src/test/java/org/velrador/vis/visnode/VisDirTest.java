/*
 * Runs a VisDir on its own thread over a temporary directory and checks that a file's text shows
 * as a VisKeyword child. After a rewrite the new text must replace the old, and the handle child
 * must stay.
 */
package org.velrador.vis.visnode;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.elvator.graph.Node;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.util.vector.Vector3f;

class VisDirTest {

	@TempDir
	Path dir;

	/** waits up to tries tenths of a second for a keyword child */
	boolean shows(VisDir d, String keyword, int tries) throws InterruptedException {
		// The sleep sits in the update clause, so the first check is immediate; with tries 1 there
		// is one check, then a 100 ms sleep.
		for(int i = 0; i < tries; i++, Thread.sleep(100))
			for(VisNode n : d.children)
				if(n instanceof VisKeyword && ((VisKeyword) n).keyword.equals(keyword))
					return true;
		return false;
	}

	@Test
	void newAndChangedFilesShow() throws Exception {
		VisRoot root = new VisRoot(null);
		VisDir d = new VisDir(new Node(0, dir.toString(), "Dir"), new Vector3f());
		root.add(d);
		File f = Files.writeString(dir.resolve("a.txt"), "robot").toFile();
		d.running = true;
		// running is set before the thread starts, and the finally block clears it.
		new Thread(d).start();
		try {
			assertTrue(shows(d, "robot", 40));
			Files.writeString(f.toPath(), "android");
			// Pushing the time 2000 ms ahead makes the rewrite's modification time surely differ
			// from the first write's.
			f.setLastModified(f.lastModified() + 2000);
			assertTrue(shows(d, "android", 40));
			// A single check: by now the old keyword must be gone.
			assertFalse(shows(d, "robot", 1));
			assertNotNull(d.getNode(VisImagefield.HandleButton.class), "the handle stays");
		} finally {
			d.running = false;
		}
	}
}
