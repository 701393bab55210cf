package org.velrador.vis.visnode;

import org.elvator.graph.Node;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector3f;

/**
 * Draws a white 100×100 heightfield of moving sine waves. Cells marked by hole are given zero
 * alpha so they show as transparent.
 */
public class VisRiver extends VisHeightfield {

	boolean[][] holes;

	int w = 100;
	int h = 100;

	float t;

	public VisRiver(Node n, Vector3f p) {
		super(n, p);
		holes = new boolean[w][h];
	}

	float[][] heightMap(float t) {

		t += getRoot().client.dt;

		float[][] m = new float[w][h];

		for(int x = 0; x < w; ++x)
			for(int y = 0; y < h; ++y)
				m[x][y] = (float)(Math.sin(x + t) + Math.sin(y + t * 1.3));

		return m;

	}

	void renderSelf() {
		// A very large radius keeps the whole field counted as this node's extent.
		radius = 10000;

		GL11.glColor3f(1,1,1);

		super.renderSelf();
	}

	// mark a rectangular area as transparent hole
	public void hole(int x1, int y1, int x2, int y2) {

		// The rectangle covers x1 up to x2 and y1 up to y2, with both ends left out; indices
		// outside 0..99 throw ArrayIndexOutOfBoundsException.
		for(int x = x1; x < x2; ++x)
			for(int y = y1; y < y2; ++y)
				holes[x][y] = true;

	}

	void vertex(float x, float y, float z) {

		// Coordinates are truncated to find the cell, so the colour is set per vertex before it is
		// emitted.
		if(!holes[(int)x][(int)y])
			GL11.glColor4f(1,1,1,1);
		else
			GL11.glColor4f(1,1,1, 0);

		super.vertex(x, y, z);

	}

}
