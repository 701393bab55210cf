package org.velrador.vis;

/**
 * A camera moving smoothly from a MouseViewpoint's state to another viewpoint in a given time.
 */
@SuppressWarnings("serial")
public class TransitionViewpoint extends Viewpoint {

	/** user movement may cut this transition short */
	public boolean interruptable;

	Viewpoint start, to;
	float startRoll, seconds, time;

	public TransitionViewpoint(MouseViewpoint from, Viewpoint to, float seconds, boolean interruptable) {
		super(from, from.angle, from.elevation);
		start = from.clone();
		startRoll = from.roll;
		this.to = to.clone();
		this.seconds = seconds;
		this.interruptable = interruptable;
	}

	/** Advances the transition by dt seconds and loads it into the GL modelview matrix. */
	public void render(float dt) {
		float e = step(dt);
		apply(startRoll*(1 - e));
	}

	/** Moves dt seconds on, easing in and out; returns the share of the way done. */
	float step(float dt) {
		time += dt;
		float s = seconds > 0 ? Math.min(1, time/seconds) : 1;
		if (s >= 1) {
			set(to);
			angle = to.angle;
			elevation = to.elevation;
			return 1;
		}
		float e = s*s*(3 - 2*s);
		x = start.x + (to.x - start.x)*e;
		y = start.y + (to.y - start.y)*e;
		z = start.z + (to.z - start.z)*e;
		// turn the short way round
		double da = Math.IEEEremainder(to.angle - start.angle, 2*Math.PI);
		angle = start.angle + (float) da*e;
		elevation = start.elevation + (to.elevation - start.elevation)*e;
		return e;
	}

	public boolean hasArrived() {
		return time >= seconds;
	}
}
