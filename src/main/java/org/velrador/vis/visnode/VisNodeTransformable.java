package org.velrador.vis.visnode;

import java.awt.event.MouseEvent;

import org.elvator.gl.Buffers;
import org.elvator.graph.Node;
import org.velrador.vis.VisEvent;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;

/**
 * A VisNodeDraggable with its own rotation/scale matrix, applied after the translation.
 * Left drag moves it, right drag turns it (x: about y, y: about x), middle drag rolls it,
 * a right click without moving shows its Manipulators, a second one switches them to local
 * axes, a third hides them.
 */
public abstract class VisNodeTransformable extends VisNodeDraggable {

	/** my transformation, applied after the translation to position */
	public Matrix4f transform = new Matrix4f();

	/** the press event which started the current drag, tells its button */
	MouseEvent pressEvent;

	/** previous mouse event, drag deltas are measured from it */
	MouseEvent lastEvent;

	/** degrees turned per pixel dragged */
	float turnSpeed = .5f;

	protected VisNodeTransformable(Node node, Vector3f pos) {
		super(node, pos);
	}

	void transform() {
		super.transform();
		GL11.glMultMatrix(Buffers.wrap(transform));
	}

	void handleEvent(VisEvent ev) {
		final MouseEvent e = ev.awtEvent;

		if(ev.getID() == MouseEvent.MOUSE_PRESSED) {
			pressEvent = e;
			super.handleEvent(ev);
		} else if(isDragged() && ev.getID() == MouseEvent.MOUSE_DRAGGED 
				&& pressEvent != null && pressEvent.getButton() != MouseEvent.BUTTON1) {
			final int dx = e.getX() - lastEvent.getX();
			final int dy = e.getY() - lastEvent.getY();
			if(pressEvent.getButton() == MouseEvent.BUTTON3) {
				turn(dx * turnSpeed, 0, 1, 0);
				turn(dy * turnSpeed, 1, 0, 0);
			} else
				turn(dx * turnSpeed, 0, 0, 1);
		} else if(ev.getID() == MouseEvent.MOUSE_CLICKED && e != null && e.getButton() == MouseEvent.BUTTON3) {
			toggleManipulators();
		} else
			super.handleEvent(ev);

		if(e != null)
			lastEvent = e;
	}

	/** rotate about an axis of my parent's space, by degrees */
	void turn(float degrees, float x, float y, float z) {
		final Matrix4f r = new Matrix4f();
		r.rotate((float) Math.toRadians(degrees), new Vector3f(x, y, z));
		Matrix4f.mul(r, transform, transform);
	}

	/** add Manipulators for me, or step the present ones (global -> local -> gone) */
	void toggleManipulators() {
		final VisNode m = getNode(Manipulators.class);
		if(m == null)
			add(new Manipulators(this));
		else
			((Manipulators) m).toggle();
	}
}
