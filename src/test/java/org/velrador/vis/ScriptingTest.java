/*
 * Checks the script side of the client: the bindings and imports a Scripter gets from
 * VisClientScriptHelper, VisNodeFactory's choice of node class by type name, ScriptRouter
 * dispatching only to names that have a script file, and Saver writing a scene as a script that
 * sources back into an equal tree. The equality is judged through describe, which flattens a node
 * tree into a string.
 */
package org.velrador.vis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.elvator.graph.Node;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velrador.util.Scripter;
import org.velrador.vis.visnode.Automator;
import org.velrador.vis.visnode.VisBall;
import org.velrador.vis.visnode.VisImage;
import org.velrador.vis.visnode.VisImagefield;
import org.velrador.vis.visnode.VisKeycloud;
import org.velrador.vis.visnode.VisKeyword;
import org.velrador.vis.visnode.VisNode;
import org.velrador.vis.visnode.VisRoot;
import org.lwjgl.util.vector.Vector3f;

class ScriptingTest {

	/**
	 * Gives each test a client with a fresh VisRoot, which scripts see as root.
	 */
	static VisClient client() {
		VisClient c = new VisClient();
		c.root = new VisRoot(c);
		return c;
	}

	@Test
	void initsAndBindingsEvaluate() {
		VisClient c = client();
		Scripter s = VisClientScriptHelper.getScripter(c);
		// One expression covers every binding and import, and it yields Boolean.TRUE only when all
		// of them hold.
		assertEquals(Boolean.TRUE, s.evaluate("client.root===root && vp===client.mouseViewpoint"
				+ " && prefs===org.velrador.vis.Prefs.current && stats===org.velrador.vis.Stats.current"
				+ " && glutil instanceof org.elvator.gl.GLUtil && typeof print=='function'"
				+ " && new Vector3f(1,2,3).y==2 && new Node(1,'a','b').type=='b'"
				+ " && VisKeycloud==org.velrador.vis.visnode.VisKeycloud"));
		// nodes made by script land in the scene
		s.evaluate("root.add(new VisKeycloud(new Node(1,'x','keycloud'), new Vector3f()))");
		assertTrue(c.root.children.get(0) instanceof VisKeycloud);
	}

	@Test
	void factoryByType() {
		Vector3f p = new Vector3f(1, 2, 3);
		// Type names match whether lowercase ("keycloud") or capitalized ("Ball"). The thumbnail,
		// unknown and Root types give null.
		VisNode n = VisNodeFactory.create(new Node(1, "x", "keycloud"), p);
		assertTrue(n instanceof VisKeycloud);
		assertEquals(p, n.position);
		assertTrue(VisNodeFactory.create(new Node(1, "", "Ball"), p) instanceof VisBall);
		assertNull(VisNodeFactory.create(new Node(1, "t.png", "thumbnail"), p));
		assertNull(VisNodeFactory.create(new Node(1, "x", "nothing"), p));
		assertNull(VisNodeFactory.create(new Node(1, "x", "Root"), p));
	}

	@Test
	void dispatchRunsOnlyABoundScript(@TempDir Path dir) throws Exception {
		ScriptRouter router = new ScriptRouter(client());
		// Scripts are looked up in the temp directory. H.vs gets the list as arg, and "H 0" shows
		// that root was still empty. P has no file, so dispatch returns false and leaves the list
		// unchanged.
		router.dir = dir.toFile();
		Files.writeString(dir.resolve("H.vs"), "arg.add('H ' + root.children.size())");
		List<Object> got = new ArrayList<Object>();
		assertTrue(router.dispatch("H", got));
		assertEquals(List.of("H 0"), got);
		assertFalse(router.dispatch("P", got));
		assertEquals(1, got.size());
	}

	@Test
	void savedSceneSourcesBack(@TempDir Path dir) {
		VisClient c = client();
		VisKeycloud cloud = new VisKeycloud(new Node(1, "cloud", "keycloud"), new Vector3f(1, 2, 3));
		// Quotes, a backslash and a newline in the text, and single quotes in the url, test
		// escaping in the saved script.
		cloud.add(new VisKeyword(new Node(2, "it's \"a\"\\\nword", "keyword"), new Vector3f(4, 5, 6)));
		Node pic = new Node(3, "pic.png", "image");
		pic.add(new Node(4, "thumb.png", "thumbnail"));
		VisImagefield field = new VisImagefield(new Node(5, "field", "imagefield"), new Vector3f());
		field.add(new VisImage(pic, new Vector3f(7, 8, 9)));
		field.add(new VisImage(new Node(6, "b.png", "image"), new Vector3f(0, 1, 0)));
		field.url = "http://x/?a='b'";
		cloud.add(field);
		c.root.add(cloud);
		Automator automator = new Automator();
		c.root.add(automator);
		// Compared separately below, because describe leaves out the epicenter.
		c.root.epicenter.set(200, 90, -150);

		Saver saver = new Saver(c.root);
		saver.file = dir.resolve("scene.vs").toString();
		File f = saver.save(c.root);
		// Removing the Automator after saving means the comparison only passes if the saved script
		// does not recreate it.
		c.root.remove(automator);

		VisRoot again = new VisRoot(c);
		// A scripter without a client, with root bound to the new empty VisRoot that the saved
		// script fills.
		Scripter s = VisClientScriptHelper.getScripter(null);
		s.put("root", again);
		s.source(f.getPath());
		assertEquals(describe(c.root), describe(again));
		assertEquals(c.root.epicenter, again.epicenter);
	}

	/**
	 * Builds the class, position, url, node id, text, type and thumbnail, plus large for images,
	 * then recurses into the children in order. For example, an empty root gives a string ending
	 * in "()".
	 */
	static String describe(VisNode n) {
		String s = n.getClass().getSimpleName() + n.position + n.url;
		if (n.node != null)
			s += n.node.id + n.node.text + n.node.type + n.node.getSubNodeText("thumbnail");
		if (n instanceof VisImage)
			s += ((VisImage) n).large;
		s += "(";
		for (VisNode c : n.children)
			s += describe(c) + ",";
		return s + ")";
	}
}
