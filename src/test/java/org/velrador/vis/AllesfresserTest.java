/*
 * Checks how Allesfresser turns input into scene nodes: local paths, file URIs, web URLs, pasted
 * text and dropped transfer data. Each kind of content yields its own node type. Unreadable input
 * yields null, and a script file runs for its side effects. Test files are written into a JUnit
 * temp directory. The shared fresser has a null client, while the drop test builds a client with a
 * root so the dropped node lands in the scene.
 */
package org.velrador.vis;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velrador.vis.visnode.VisDir;
import org.velrador.vis.visnode.VisImage;
import org.velrador.vis.visnode.VisKeyword;
import org.velrador.vis.visnode.VisNode;
import org.velrador.vis.visnode.VisObj;
import org.velrador.vis.visnode.VisRoot;
import org.velrador.vis.visnode.VisRoute;
import org.velrador.vis.visnode.VisSVG;

class AllesfresserTest {

	@TempDir
	Path dir;

	/**
	 * Built with a null client; the frissFile and frissText calls in these tests work without one.
	 */
	Allesfresser fresser = new Allesfresser(null);

	/**
	 * Writes the text into the temp directory and returns the path as a string, ready to pass to
	 * frissFile.
	 */
	String file(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toString();
	}

	@Test
	void nodePerKind() throws Exception {
		// The space in the name makes the file URI form below carry an escaped %20.
		File png = dir.resolve("a b.png").toFile();
		ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		VisNode img = fresser.frissFile(png.getPath());
		assertTrue(img instanceof VisImage);
		assertEquals(png.getPath(), ((VisImage) img).large);
		// as a file URI, escaped or as VisDir passes it
		assertTrue(fresser.frissFile(png.toURI().toString()) instanceof VisImage);
		assertTrue(fresser.frissFile("file://" + png.getAbsolutePath()) instanceof VisImage);

		assertTrue(fresser.frissFile(dir.toString()) instanceof VisDir);
		// One triangle for the OBJ file; the track file has a header line and three points.
		assertTrue(fresser.frissFile(file("m.obj", "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n")) instanceof VisObj);
		assertTrue(fresser.frissFile(file("s.svg", "<svg xmlns='http://www.w3.org/2000/svg' width='10' height='10'>"
				+ "<rect width='5' height='5'/></svg>")) instanceof VisSVG);
		assertTrue(fresser.frissFile(file("r.trk", "x\nt,d,52.5,13.4,0,0,0,0\nt,d,52.6,13.5,0,0,0,0\nt,d,52.7,13.6,0,0,0,0\n")) instanceof VisRoute);

		// The text file's content, trimmed of its spaces and newline, becomes the keyword.
		VisNode kw = fresser.frissFile(file("note.txt", " robot \n"));
		assertEquals("robot", ((VisKeyword) kw).keyword);
		// A web URL counts as an image by the extension of its path, even when a query string
		// follows; any other URL becomes a keyword.
		assertTrue(fresser.frissFile("http://localhost:1/x.jpg?s=1") instanceof VisImage);
		assertTrue(fresser.frissFile("http://localhost:1/page") instanceof VisKeyword);
	}

	@Test
	void droppedWebURL() throws Exception {
		VisClient c = new VisClient();
		c.root = new VisRoot(c);
		// a browser's drag as AWT on X11 offers it: an empty file list beside the uri-list
		Transferable t = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor, Allesfresser.URI_LIST };
			}
			public boolean isDataFlavorSupported(DataFlavor f) {
				return Arrays.asList(getTransferDataFlavors()).contains(f);
			}
			public Object getTransferData(DataFlavor f) {
				// The file list comes back empty, so the node has to come from the uri-list. The
				// trailing CRLF must not end up in the image's URL.
				return f.equals(Allesfresser.URI_LIST) ? "http://localhost:1/lion.png\r\n" : List.of();
			}
		};
		assertTrue(new Allesfresser(c).friss(t));
		assertEquals("http://localhost:1/lion.png", ((VisImage) c.root.children.get(0)).large);
	}

	@Test
	void scriptRuns() throws Exception {
		System.clearProperty("friss");
		// A .vs file runs as a script and produces no node.
		assertNull(fresser.frissFile(file("s.vs", "java.lang.System.setProperty('friss', 'ran');")));
		assertEquals("ran", System.getProperty("friss"));
	}

	@Test
	void unreadable() throws Exception {
		assertNull(fresser.frissFile(dir.resolve("missing.png").toString()));
		assertNull(fresser.frissFile(file("fake.png", "no picture")));
		assertNull(fresser.frissFile(file("bad.obj", "f 1 x\n")));
		// A track with a single point gives no route.
		assertNull(fresser.frissFile(file("short.trk", "x\nt,d,52.5,13.4,0,0,0,0\n")));
		// Binary content (here a zero byte among others) is not taken as a text keyword.
		Path bin = Files.write(dir.resolve("b.bin"), new byte[] { 1, 0, 2 });
		assertNull(fresser.frissFile(bin.toString()));
	}

	@Test
	void pastedText() throws Exception {
		String a = file("a.obj", "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n"), b = file("b.obj", "v 0 0 1\n");
		// Two lines that both name existing files give one node each.
		assertEquals(2, fresser.frissText(a + "\n" + b + "\n").size());
		// a line that is no file makes all of it one keyword
		VisNode kw = fresser.frissText(a + "\nrobot").get(0);
		assertEquals(a + "\nrobot", ((VisKeyword) kw).keyword);
		// an absolute path is meant as a file, even a missing one: reported, no keyword
		assertNull(fresser.frissText(dir.resolve("gone.png").toString()).get(0));
	}
}
