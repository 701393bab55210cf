/*
 * Builds a sphere for an atom from its node text, whose first word gives the element letter and
 * the next three its coordinates; radius and colour both follow that letter.
 */
package org.velrador.vis.visnode;

import static org.elvator.gl.GLPrimitives.*;
import static org.lwjgl.opengl.GL11.*;

import org.elvator.graph.Node;
import org.lwjgl.util.vector.Vector3f;

/**
 * Nodes of the molecule graph.
 */
public class VisAtom extends VisNode {

	char type;

	/**
	 * Parse the nodes text to get our position and type.
	 */
	public VisAtom(Node node, Vector3f position) {
		super(node, new Vector3f());

		// Text like "C 1.0 2.0 3.0" gives type 'C' at (1,2,3); fewer than four space-separated
		// fields throw when indexed.
		String f[] = node.text.split(" ");

		this.position = new Vector3f(Float.parseFloat(f[1]), Float.parseFloat(f[2]),
				Float.parseFloat(f[3]));

		type = f[0].charAt(0);

		switch (type) {
		case 'C':
			radius = 0.8f;
			break;
		case 'N':
			radius = 0.4f;
			break;
		case 'O':
			radius = 0.5f;
			break;
		default:
			// Hydrogen and any other letter fall here.
			radius = 0.3f;
			break;
		}
	}

	void renderSelf() {

		// Letters other than H, C, N and O leave the current GL colour in effect.
		switch (type) {
		case 'H':
			glColor3f(0.9f, 0.9f, 0.9f);
			break;
		case 'C':
			glColor3f(0.1f, 0.1f, 0.1f);
			break;
		case 'N':
			glColor3f(0.1f, 0.1f, 0.9f);
			break;
		case 'O':
			glColor3f(0.9f, 0.1f, 0.1f);
			break;
		}

		renderSphere(radius);
	}
}
