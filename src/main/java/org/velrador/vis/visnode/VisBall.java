/*
 * Draws a red sphere of radius 0.8, starting at (0,0,0), and passes itself to
 * HIDController.applyAll after each draw.
 */
package org.velrador.vis.visnode;

import static org.elvator.gl.GLPrimitives.*;
import static org.lwjgl.opengl.GL11.*;

import org.elvator.graph.Node;
import org.velrador.nubsi.HIDController;
import org.lwjgl.util.vector.Vector3f;

/**
 * A red sphere moved by the HID controllers.
 *
 */
public class VisBall extends VisNode {

	char type;

	public VisBall(Node node, Vector3f origin) {
		super(node, new Vector3f());

		radius = 0.8f;
	}

	void renderSelf() {

		glColor3f(0.9f, 0.1f, 0.1f);
		renderSphere(radius);
		
		// Runs after drawing, so any change it makes shows from the next frame.
		HIDController.applyAll(this);
	}
}
