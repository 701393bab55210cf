package org.velrador.vis.visnode;

import static org.elvator.gl.GLPrimitives.*;
import static org.lwjgl.opengl.GL11.*;

import org.elvator.graph.Node;
import org.lwjgl.util.vector.Vector3f;

class VisBalistic extends VisNode {

	public Vector3f target = new Vector3f(50, -20, 0);
	float heading, angle;

	VisBalistic(Node node, Vector3f pos) {

		super(node, pos);

		radius = Float.MAX_VALUE;
	}

	// gravitational acceleration, start velocity
	float G = 9.81f, v0 = 20.0f;
	// y of ground
	float y0;

	/*
	 * Calculate the distance of the artillery from directly below the ground
	 * start point when sent with the angle <a>.
	 */
	double wurfweite(double a) {
		return wurfweite(a, y0);
	}

	double wurfweite(double a, double y0) {
		// Range when launched from y0 above the landing plane. With y0 = 0 and 45 degrees this is
		// v0*v0/G, about 40.8. A negative root argument yields NaN.
		return v0 * Math.cos(a) * (v0 * Math.sin(a) + Math.sqrt(v0 * v0
				* Math.sin(a) * Math.sin(a) + 2 * G * y0))
				/ G;
	}

	/**
	 * Compute the elevation angle for the shell to reach the horizontal
	 * distance <d>, or NaN if the approximation does not converge.
	 */
	float invWurfweite(double d) {
		double dt = 1e-12; 
		double accuracy = 1e-6;
		double a = 0, b = 0, df = 0;

		// approximate with newton algorithm in 1d
		int i = 0;
		// Newton steps with a backward-difference slope. At most 11 steps run before NaN is
		// returned. The result is one step past the last checked angle.
		do {
			if (i++ > 10)
				return Float.NaN;

			a = b;
			df = wurfweite(a) - d;
			b -= df / ((wurfweite(b) - wurfweite(b - dt)) / dt);
		} while (Math.abs(df) > accuracy);

		return (float) b;
	}

	/**
	 * Guess an angle that might bring the shell far by calculating it as if the
	 * target were visible from the origin.
	 */
	double bestAngle(double d) {
		// Height 0 gives asin(1/sqrt 2) = 45 degrees. An argument above 1 yields NaN, which
		// drawRanges skips.
		return Math.asin(v0 / Math.sqrt(2 * v0 * v0 + 2 * G * d));
	}

	void renderSelf() {

		renderSphere(1);

		// y0 must be set before drawRanges and the trajectory below both use it.
		if (target != null)
			y0 = -target.y;

		drawRanges();

		glColor3f(1, 1, 1);

		if (target == null)
			return;

		Vector3f direction = new Vector3f(target);
		direction.y = 0.0f;

		// direction of the artillery from above ground
		float d = direction.length();
		// Adding PI for negative x covers the full circle that atan alone cannot.
		heading = (float) (Math.atan(direction.z / direction.x) + ((direction.x < 0.0f) ? Math.PI
				: 0.0f));

		direction.normalise();
		// A NaN angle makes pos NaN after one step, and the comparison then ends the loop.
		angle = invWurfweite(d);

		float sa = (float) Math.sin(angle);
		float ca = (float) Math.cos(angle);

		direction.x *= ca;
		direction.z *= ca;
		direction.y = sa;
		direction.scale(v0);

		float dt = 0.001f;

		glBegin(GL_LINE_STRIP);

		Vector3f pos = new Vector3f(0, 0, 0);

		// Euler steps of 1 ms until the shell drops to the target height. If y0 <= 0, no vertex is
		// drawn.
		while (pos.y > -y0) {

			glVertex3f(pos.x, pos.y, pos.z);

			Vector3f temp = new Vector3f(direction);
			temp.scale(dt);

			pos = Vector3f.add(pos, temp, null);

			// apply gravity
			direction.y += -G * dt;
		}

		glEnd();
	}

	float drawRanges() {

		float range = 0;
		float ymin = -100;

		glColor4f(1, 1, 1, 0.3f);

		// One circle per 3 units of height, drawn at -h.
		for (float h = ymin; h < y0; h += 3f) {
			double a = bestAngle(h);

			range = (float) wurfweite(a, h);

			// skip heights that cannot be reached
			if (Float.isNaN(range))
				continue;

			glBegin(GL_LINE_LOOP);

			for (float f = 0; f < Math.PI * 2; f += 0.01f) {
				glVertex3f((float) Math.cos(f) * range, -h, (float) Math
						.sin(f)
						* range);
			}

			glEnd();
		}

		return range;
	}
}
