package org.elvator.gl;

import java.util.LinkedList;

import org.lwjgl.opengl.GL11;

/**
 * Lines of text shown over the scene by the HUD. The last few printed lines stay for a while.
 */
public class GLTextOverlay {

	static final int LINES = 8;
	static final long SHOWN = 10000; // ms a line stays

	static class Line {
		GLTextPanel text;
		long time = System.currentTimeMillis();
		Line(String s) { text = new GLTextPanel(s, 0, 0); }
	}

	static LinkedList<Line> lines = new LinkedList<Line>();

	/** Adds a line to the overlay; may be called from any thread. */
	public static synchronized void print(String text) {
		lines.add(new Line(text));
		if (lines.size() > LINES) lines.removeFirst();
	}

	public static synchronized void clear() {
		lines.clear();
	}

	/** Draws the current lines downwards from the local origin, one unit apart. */
	public static synchronized void render() {
		long now = System.currentTimeMillis();
		lines.removeIf(l -> now - l.time > SHOWN);
		GL11.glPushMatrix();
		for (Line l : lines) {
			GL11.glTranslatef(0, -1, 0);
			GL11.glPushMatrix();
			GL11.glScalef(.5f, 1, 1);
			l.text.render();
			GL11.glPopMatrix();
		}
		GL11.glPopMatrix();
	}
}
