package org.velrador.vis.visnode;

import org.elvator.gl.GLUtil;

/**
 * A menu with its items on a circle facing the viewer, the first one on top, going clockwise.
 */
public class VisMenuCircular extends VisMenu {

	float circle;

	public VisMenuCircular(float radius, Listener listener) {
		super(listener);
		circle = radius;
		this.radius = radius * 1.5f;
	}

	float itemSize() {
		return circle / 6;
	}

	void layout() {
		int n = items.size();
		for (int i = 0; i < n; i++) {
			double a = Math.PI / 2 - 2 * Math.PI * i / n;
			items.get(i).position.set((float) (circle * Math.cos(a)), (float) (circle * Math.sin(a)), 0);
		}
	}

	void transform() {
		super.transform();
		GLUtil.billboardCylinder();
	}
}
