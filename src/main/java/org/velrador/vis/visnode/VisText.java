package org.velrador.vis.visnode;

import static org.lwjgl.opengl.GL11.*;

import org.elvator.gl.GLTextPanel;
import org.elvator.gl.GLUtil;
import org.elvator.graph.Node;
import org.lwjgl.util.vector.Vector3f;

/**
 * Shows the text of its node, wrapped into lines, facing the viewer, its child nodes in a column
 * beside it as under a keyword. Can be dragged.
 */
public class VisText extends VisNodeDraggable {

	/** Height of a line. */
	static final float LINE = 1.2f;
	/** Width of a line in letters, about. */
	static final int COLUMNS = 36;

	GLTextPanel panel;

	public VisText(Node node, Vector3f position) {
		super(node, position);
		radius = 10;
	}

	void transform() {
		super.transform();
		GLUtil.billboardCylinder();
	}

	void renderSelf() {
		if (panel == null)
			panel = new GLTextPanel(node.text, COLUMNS, 0);
		// panel letters are one unit wide and high: twice as high for upright ones
		w = panel.w * LINE / 2;
		h = panel.h * LINE;
		radius = Math.max(w, h) / 2;

		if (!layoutLocked) {
			VisKeyword.layout(this);
			layoutLocked = true;
		}

		if (isHoovered())
			glColor3f(1, .8f, 0);
		else
			glColor3f(.8f, .8f, .8f);
		glTranslatef(-w / 2, -h / 2, 0);
		glScalef(LINE / 2, LINE, 1);
		panel.render();
	}
}
