package org.velrador.vis;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.elvator.graph.Node;
import org.velrador.util.FileUtils;
import org.velrador.vis.visnode.VisDir;
import org.velrador.vis.visnode.VisImagefield;
import org.velrador.vis.visnode.VisNode;
import org.velrador.vis.visnode.VisRoot;
import org.velrador.vis.visnode.VisUI;
import org.lwjgl.util.vector.Vector3f;

/**
 * Writes a node tree as a script that builds it again when sourced.
 */
public class Saver {

	/** The scene root, its client's view is saved too. */
	VisRoot root;

	/** Each save goes to the next free name after this one. */
	String file = "scripts/scene.vs";

	int vars;

	public Saver(VisRoot root) {
		this.root = root;
	}

	/**
	 * Saves the nodes under tree to a new file, except the fixed scene (VisUI nodes like
	 * VisStructure) and nodes a script can't build (no public (Node, Vector3f) constructor).
	 * @return the file written
	 */
	public File save(VisRoot tree) {
		StringBuilder s = new StringBuilder();
		// after a reset (Ctrl+W) an open shell still holds the old root
		s.append("if(typeof client!='undefined') root=client.root;\n");
		vars = 0;
		for (VisNode n : tree.children)
			save(n, "root", s);
		// where the next results go
		Vector3f c = tree.epicenter;
		s.append("root.epicenter.set(" + c.x + "," + c.y + "," + c.z + ");\n");
		// and fly back to the view of the save
		Viewpoint v = root.client.mouseViewpoint;
		s.append("if(typeof client!='undefined') client.setViewpoint(new org.velrador.vis.Viewpoint(new Vector3f("
				+ v.x + "," + v.y + "," + v.z + ")," + v.angle + "," + v.elevation + "),1,false);\n");
		try {
			File f = FileUtils.getNextFreeFile(file);
			PrintStream ps = new PrintStream(f, "UTF-8");
			ps.print(s);
			ps.close();
			System.out.println(f.getPath() + " written.");
			return f;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Appends the script of n and its subtree, then adds n to the parent's variable. */
	void save(VisNode n, String parentVar, StringBuilder s) {
		if (!scriptable(n))
			return;
		String var = "v" + vars++;
		String script = n.toScript(var);

		// data sub nodes no child shows, like thumbnail or URL: built first, as constructors
		// read them (VisImage)
		if (n.node != null) {
			StringBuilder subs = new StringBuilder();
			String nodeVar = "n" + vars++;
			for (Node sub : n.node.children)
				if (!shown(sub, n))
					saveNode(sub, nodeVar, subs);
			if (subs.length() > 0) {
				String newNode = n.node.toScript(nodeVar);
				s.append(newNode).append(subs);
				newNode = newNode.substring(newNode.indexOf('=') + 1, newNode.lastIndexOf(';'));
				script = script.replace(newNode, nodeVar);
			}
		}
		s.append(script);

		// a VisDir reads its children from its folder again
		if (!(n instanceof VisDir)) {
			List<VisNode> children = new ArrayList<VisNode>(n.children);
			// VisImagefield.add puts new children first
			if (n instanceof VisImagefield)
				Collections.reverse(children);
			for (VisNode c : children)
				save(c, var, s);
		}
		s.append(parentVar + ".add(" + var + ");\n");
	}

	void saveNode(Node node, String parentVar, StringBuilder s) {
		String var = "n" + vars++;
		s.append(node.toScript(var));
		for (Node sub : node.children)
			saveNode(sub, var, s);
		s.append(parentVar + ".add(" + var + ");\n");
	}

	static boolean shown(Node sub, VisNode n) {
		for (VisNode c : n.children)
			if (sub.equals(c.node))
				return true;
		return false;
	}

	/** Can the script of toScript build n again? */
	static boolean scriptable(VisNode n) {
		if (n instanceof VisUI || !Modifier.isPublic(n.getClass().getModifiers()))
			return false;
		try {
			n.getClass().getConstructor(Node.class, Vector3f.class);
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}
}
