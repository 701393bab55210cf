package org.velrador.vis;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.velrador.nubsi.HIDController;

/**
 * The camera the user flies with keys, mouse and HID controllers.
 *
 * Keys: Up/Down or W/S fly forward/back, Left/Right or Q/E turn, A/D step sideways,
 * PageUp/PageDown rise and sink, Home/End look up and down (not while Ctrl or Alt is held).
 * Mouse, where no node is hit: left drag turns and looks up/down, right drag flies
 * forward/back (vertical) and sideways (horizontal), middle drag moves sideways and up/down,
 * the wheel flies forward/back. Moving the pointer over empty space counts as activity too.
 */
@SuppressWarnings("serial")
public class MouseViewpoint extends Viewpoint {

	static final float SPEED = 80; // units per second on keys
	static final float TURN = 1.2f; // radians per second on keys
	static final float MOUSE_TURN = .005f; // radians per pixel dragged
	static final float MOUSE_MOVE = .5f; // units per pixel dragged
	static final float WHEEL = 10; // units per wheel notch

	public float roll;

	/** Velocities for this frame in units per second (d{forward,strafe,lift}) and radians per
	 * second (d{angle,elevation,roll}). Controllers add to them each frame; render() applies and clears them. */
	public float dforward, dstrafe, dlift, dangle, delevation, droll;

	/** a mouse drag of the view is going on */
	public boolean drag;

	/** the user moved the view, or the pointer over empty space, during the last frame */
	public boolean moving;

	boolean moved; // mouse activity since the last frame
	int lastX, lastY, dragButton;

	Set<Integer> held = ConcurrentHashMap.newKeySet();

	/** Navigation keys, to be added to the GL panel. */
	public KeyListener keys = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			if (!e.isControlDown() && !e.isAltDown()) held.add(e.getKeyCode());
		}
		public void keyReleased(KeyEvent e) {
			held.remove(e.getKeyCode());
		}
	};

	boolean key(int a, int b) {
		return held.contains(a) || held.contains(b);
	}

	/** Moves d units along the viewing direction. */
	public void forward(float d) {
		x -= d*Math.sin(angle)*Math.cos(elevation);
		y += d*Math.sin(elevation);
		z -= d*Math.cos(angle)*Math.cos(elevation);
	}

	void strafe(float d) {
		x += d*Math.cos(angle);
		z -= d*Math.sin(angle);
	}

	/** Applies controllers, keys and velocities for a frame of dt seconds and loads the camera into GL. */
	public void render(float dt) {
		HIDController.applyAll(this);

		if (key(KeyEvent.VK_UP, KeyEvent.VK_W)) dforward += SPEED;
		if (key(KeyEvent.VK_DOWN, KeyEvent.VK_S)) dforward -= SPEED;
		if (held.contains(KeyEvent.VK_A)) dstrafe -= SPEED;
		if (held.contains(KeyEvent.VK_D)) dstrafe += SPEED;
		if (held.contains(KeyEvent.VK_PAGE_UP)) dlift += SPEED;
		if (held.contains(KeyEvent.VK_PAGE_DOWN)) dlift -= SPEED;
		if (key(KeyEvent.VK_LEFT, KeyEvent.VK_Q)) dangle += TURN;
		if (key(KeyEvent.VK_RIGHT, KeyEvent.VK_E)) dangle -= TURN;
		if (held.contains(KeyEvent.VK_HOME)) delevation += TURN;
		if (held.contains(KeyEvent.VK_END)) delevation -= TURN;

		moving = moved || dforward != 0 || dstrafe != 0 || dlift != 0 || dangle != 0 || delevation != 0 || droll != 0;
		moved = false;

		forward(dforward*dt);
		strafe(dstrafe*dt);
		y += dlift*dt;
		angle += dangle*dt;
		elevation = limit(elevation + delevation*dt);
		roll += droll*dt;
		dforward = dstrafe = dlift = dangle = delevation = droll = 0;

		apply(roll);
	}

	/** @return elevation e kept between straight down and straight up */
	static float limit(float e) {
		return (float) Math.max(-Math.PI/2, Math.min(Math.PI/2, e));
	}

	/** Mouse navigation: a press starts a drag of the view, which turns or moves it until released. */
	public void handleEvent(MouseEvent e) {
		switch (e.getID()) {
		case MouseEvent.MOUSE_PRESSED:
			drag = true;
			dragButton = e.getButton();
			lastX = e.getX();
			lastY = e.getY();
			break;
		case MouseEvent.MOUSE_RELEASED:
			drag = false;
			break;
		case MouseEvent.MOUSE_DRAGGED:
			if (!drag) break;
			int dx = e.getX() - lastX, dy = e.getY() - lastY;
			lastX = e.getX();
			lastY = e.getY();
			if (dragButton == MouseEvent.BUTTON1) {
				angle -= dx*MOUSE_TURN;
				elevation = limit(elevation - dy*MOUSE_TURN);
			} else if (dragButton == MouseEvent.BUTTON3) {
				forward(-dy*MOUSE_MOVE);
				strafe(dx*MOUSE_MOVE);
			} else {
				strafe(dx*MOUSE_MOVE);
				y -= dy*MOUSE_MOVE;
			}
			moved |= dx != 0 || dy != 0;
			break;
		case MouseEvent.MOUSE_MOVED:
			moved = true;
			break;
		case MouseEvent.MOUSE_WHEEL:
			forward(-((MouseWheelEvent) e).getWheelRotation()*WHEEL);
			moved = true;
			break;
		}
	}

	/** Takes over position, angle and elevation of v, upright. */
	public void set(Viewpoint v) {
		set(v.x, v.y, v.z);
		angle = v.angle;
		elevation = v.elevation;
		roll = 0;
	}
}
