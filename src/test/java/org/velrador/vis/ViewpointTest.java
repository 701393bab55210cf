/*
 * Checks viewpoint handling in the client and its viewpoint classes. This covers the saved-view
 * history and stepping through it, timed transitions that turn the short way round, mouse drags
 * that turn or move the view, and the defaults VisEvent reports when it has no AWT event.
 */
package org.velrador.vis;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector3f;

class ViewpointTest {

	@Test
	void backspaceStepsBackThroughTheHistoryAndWrapsAround() {
		VisClient client = new VisClient();
		MouseViewpoint vp = client.mouseViewpoint;
		// Saves at z offsets 0, 10 and 20. The final forward(-10) returns to the third saved view,
		// so saving again finds it equal to the newest entry.
		for (int i = 0; i < 3; i++) {
			assertTrue(client.saveVewpoint());
			vp.forward(10);
		}
		vp.forward(-10);
		assertFalse(client.saveVewpoint()); // same as the newest
		assertEquals(3, client.history.size());

		// from the newest view, steps go 1, 0, then round to 2; forward again to 0
		int[] expected = { 1, 0, 2 };
		for (int i : expected) {
			// Every step sets the transition's target and leaves it interruptable.
			client.stepViewpoint(-1);
			assertEquals(client.history.get(i), client.transViewpoint.to);
			assertTrue(client.transViewpoint.interruptable);
		}
		client.stepViewpoint(+1);
		assertEquals(client.history.get(0), client.transViewpoint.to);
	}

	@Test
	void transitionArrivesInItsTimeTurningTheShortWay() {
		MouseViewpoint from = new MouseViewpoint();
		from.angle = .1f;
		// From angle .1 to 2π - .1, the short turn is -.2 through 0, so halfway (step 1 of 2) the
		// angle is 0. Elevation goes 0 to .5, giving .25, and position goes 0 to (10, 20, -30),
		// giving (5, 10, -15).
		Viewpoint to = new Viewpoint(new Vector3f(10, 20, -30), (float) (2*Math.PI) - .1f, .5f);
		TransitionViewpoint t = new TransitionViewpoint(from, to, 2, false);

		t.step(1);
		assertFalse(t.hasArrived());
		assertEquals(new Vector3f(5, 10, -15), new Vector3f(t));
		assertEquals(0, t.angle, 1e-5); // through 0, not round the long way
		assertEquals(.25f, t.elevation, 1e-5);

		t.step(1);
		assertTrue(t.hasArrived());
		assertEquals(to, t);
		// Copying the arrived transition into a viewpoint gives exactly the target.
		from.set(t);
		assertEquals(to, from);
	}

	@Test
	void leftDragTurnsAndRightDragMovesTheView() {
		MouseViewpoint vp = new MouseViewpoint();
		Canvas c = new Canvas();
		// a drag without a press on empty space is not the view's
		vp.handleEvent(mouse(c, MouseEvent.MOUSE_DRAGGED, 0, 0, MouseEvent.BUTTON1));
		assertEquals(new Viewpoint(), vp);

		// A press on empty space starts the drag. Moving from (100, 100) to (50, 80) gives dx =
		// -50 and an angle of .25, and dy = -20 and an elevation of .1, which is .005 radians per
		// pixel either way.
		vp.handleEvent(mouse(c, MouseEvent.MOUSE_PRESSED, 100, 100, MouseEvent.BUTTON1));
		assertTrue(vp.drag);
		vp.handleEvent(mouse(c, MouseEvent.MOUSE_DRAGGED, 50, 80, MouseEvent.BUTTON1));
		assertEquals(.25f, vp.angle, 1e-5); // dragged left: turned left
		assertEquals(.1f, vp.elevation, 1e-5); // dragged up: looks up
		vp.handleEvent(mouse(c, MouseEvent.MOUSE_RELEASED, 50, 80, MouseEvent.BUTTON1));
		assertFalse(vp.drag);

		vp.angle = vp.elevation = 0;
		vp.handleEvent(mouse(c, MouseEvent.MOUSE_PRESSED, 100, 100, MouseEvent.BUTTON3));
		// With the right button, dy = -20 moves the view 10 forward, .5 units per pixel.
		vp.handleEvent(mouse(c, MouseEvent.MOUSE_DRAGGED, 100, 80, MouseEvent.BUTTON3));
		assertEquals(new Vector3f(0, 0, -10), new Vector3f(vp)); // dragged up: forward along -z
	}

	/**
	 * Builds an event at time 0 with no modifiers and a click count of 1.
	 */
	static MouseEvent mouse(Canvas c, int id, int x, int y, int button) {
		return new MouseEvent(c, id, 0, 0, x, y, 1, false, button);
	}

	@Test
	void anEventWithoutGuiEventIsAPlainLeftClick() {
		// With no AWT event, the button defaults to BUTTON1 and the modifiers to 0.
		VisEvent e = new VisEvent(MouseEvent.MOUSE_CLICKED, null, null, null, 0);
		assertEquals(MouseEvent.BUTTON1, e.getButton());
		assertEquals(0, e.getModifiers());
		MouseEvent awt = new MouseEvent(new Canvas(), MouseEvent.MOUSE_CLICKED, 0, MouseEvent.SHIFT_DOWN_MASK, 0, 0, 1, false, MouseEvent.BUTTON3);
		e = new VisEvent(MouseEvent.MOUSE_CLICKED, null, awt, null, 0);
		assertEquals(MouseEvent.BUTTON3, e.getButton());
		// The extended SHIFT_DOWN_MASK passed in shows up as the older SHIFT_MASK bit.
		assertEquals(MouseEvent.SHIFT_MASK, e.getModifiers() & MouseEvent.SHIFT_MASK);
	}
}
