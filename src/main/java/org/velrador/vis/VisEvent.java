package org.velrador.vis;

import java.awt.event.MouseEvent;

import org.velrador.vis.visnode.VisNode;
import org.lwjgl.util.vector.Vector3f;

/**
 * A mouse event that hit a node in 3D.
 */
public class VisEvent {

	int id;
	VisNode source;

	/** the GUI event behind this one, null when made up by the program (Automator) */
	public MouseEvent awtEvent;

	/** hit point in the source node's coordinates */
	public Vector3f hit;

	/** distance of the hit from the viewer */
	public float depth;

	public VisEvent(int id, VisNode source, MouseEvent awt, Vector3f hit, float depth) {
		this.id = id;
		this.source = source;
		awtEvent = awt;
		this.hit = hit;
		this.depth = depth;
	}

	/** @return a MouseEvent id, e.g. MouseEvent.MOUSE_PRESSED */
	public int getID() {
		return id;
	}

	public VisNode getSource() {
		return source;
	}

	/** @return the mouse button; events without a GUI event count as left clicks */
	public int getButton() {
		return awtEvent == null ? MouseEvent.BUTTON1 : awtEvent.getButton();
	}

	/** @return the modifier mask of the GUI event (InputEvent.SHIFT_MASK ...), none without one */
	@SuppressWarnings("deprecation")
	public int getModifiers() {
		return awtEvent == null ? 0 : awtEvent.getModifiers();
	}
}
