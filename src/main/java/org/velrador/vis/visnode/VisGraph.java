package org.velrador.vis.visnode;

import static org.elvator.gl.GLUtil.*;
import static org.lwjgl.opengl.GL11.*;

import org.elvator.graph.Graph;
import org.elvator.graph.Node;
import org.lwjgl.util.vector.Vector3f;

/**
 * Shows a fetched graph whole: a labelled ball per node, a line per edge.
 */
public class VisGraph extends VisSet {

	public VisGraph(Graph graph, Vector3f position) {
		super(null, position);
		update(graph);
	}

	/** balls always showing their text */
	VisNode create(Node n, Vector3f p) {
		final VisDraggableSphere label = new VisDraggableSphere(n, p) {
			void renderHelp() {
				glTranslatef(radius, radius, 0);
				billboardCylinder();
				glScalef(1, 2, 1);
				helpText.render();
			}
		};
		label.color = typeColor(n.type);
		return label;
	}
}
