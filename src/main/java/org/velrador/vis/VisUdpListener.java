package org.velrador.vis;

import java.util.Iterator;
import java.util.LinkedList;

import org.elvator.graph.Node;
import org.velrador.util.UdpListener;
import org.velrador.vis.visnode.VisNode;
import org.lwjgl.util.vector.Vector3f;

/**
 * Shows the text received on UdpListener.PORT in the scene: each line a text node, the latest
 * LINES of them in a column that comes to stand 50 ahead of the view when text arrives, the newest
 * at the bottom.
 */
public class VisUdpListener extends UdpListener {

	static final int LINES = 20;
	static final float SPACING = 3;

	VisClient client;
	LinkedList<VisNode> lines = new LinkedList<VisNode>();

	public VisUdpListener(VisClient client) {
		super(PORT);
		this.client = client;
		start();
	}

	/** Runs on the listener's thread; the scene's child lists are copy-on-write. */
	protected void received(String text) {
		Viewpoint vp = client.mouseViewpoint;
		Vector3f bottom = new Vector3f(vp.x - 50 * (float) Math.sin(vp.angle), vp.y, vp.z - 50 * (float) Math.cos(vp.angle));
		for (String line : text.split("\n")) {
			line = line.trim();
			if (line.length() == 0)
				continue;
			VisNode n = VisNodeFactory.create(new Node(0, line, "text"), bottom);
			lines.add(n);
			client.root.add(n);
			if (lines.size() > LINES)
				lines.removeFirst().kill();
		}
		float y = bottom.y;
		for (Iterator<VisNode> i = lines.descendingIterator(); i.hasNext(); y += SPACING)
			i.next().position.set(bottom.x, y, bottom.z);
	}
}
