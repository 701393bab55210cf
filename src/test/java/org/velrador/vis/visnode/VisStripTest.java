/*
 * Builds a strip, expects frames loaded, then lists this process's open descriptors under
 * /proc/self/fd to confirm none still point into misc/strip/.
 */
package org.velrador.vis.visnode;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.elvator.graph.Node;
import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector3f;

class VisStripTest {

	@Test
	void loadingClosesTheFramesFiles() throws Exception {
		VisStrip strip = new VisStrip(new Node(0, "", "Strip"), new Vector3f());
		assertFalse(strip.frames.isEmpty());
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath().contains("misc/strip/"), fd.getCanonicalPath());
	}
}
