/*
 * Draggable sphere node, picked by a ray-sphere test, that shows its name as a camera-facing label
 * while hovered.
 */
package org.velrador.vis.visnode;

import static org.elvator.gl.GLPrimitives.*;
import static org.elvator.gl.GLUtil.*;
import static org.lwjgl.opengl.GL11.*;

import org.elvator.gl.GLTextPanel;
import org.elvator.graph.Node;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

public class VisDraggableSphere extends VisNodeDraggable {
	public VisDraggableSphere(Node n, Vector3f p) {
		super(n, p);
		helpText = new GLTextPanel(n.text, 0, 0);
		radius = 1;
	}
	
	GLTextPanel helpText;
	/**
	 * There is no default colour, so it must be set before a render that is not hovered.
	 */
	Vector4f color;

	void renderSelf() {
		if(isHoovered()) {
			glColor3f(1,1,1);
		} else {
			glColor4f(color.x, color.y, color.z, color.w);
		}
		renderSphere(radius);
		renderHelp();
	}

	void renderHelp() {
		if(isHoovered()) {
			// The label is offset by radius from the centre, faces the camera and is stretched
			// twice in y.
			glTranslatef(radius, radius, 0);
			billboardCylinder();
			glScalef(1,2,1);
			helpText.render();
		}
	}

	boolean hit(Ray ray, Vector3f p) {
		hitViewParallel(ray, p);
		return hitSphere(ray);
	}

}
