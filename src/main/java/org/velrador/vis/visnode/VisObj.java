package org.velrador.vis.visnode;

import static org.lwjgl.opengl.GL11.*;

import org.elvator.gl.GLObj;
import org.elvator.gl.GLUtil;
import org.elvator.graph.Node;
import org.lwjgl.util.vector.Vector3f;

/**
 * A Wavefront model in the scene, to be dragged around.
 */
public class VisObj extends VisNodeDraggable {

	public GLObj obj;

	/** the node's text names the .obj file */
	public VisObj(Node n, Vector3f p) {
		super(n, p);
		obj = new GLObj(n.text);
		fit();
	}

	/** a null path leaves obj to the subclass */
	public VisObj(String objPath, Vector3f p) {
		super(null, p);
		if(objPath != null) {
			obj = new GLObj(objPath);
			fit();
		}
	}

	/** hit box and culling sphere enclose the model, the hit box never gets smaller than the default */
	void fit() {
		radius = obj.radius;
		w = Math.max(w, 2 * obj.radius);
		h = Math.max(h, 2 * obj.radius);
	}

	void renderSelf() {
		// lit in light grey, unless the model's materials say otherwise
		GLUtil.setShaded(0.8f, 0.8f, 0.8f);
		obj.render();
		glDisable(GL_LIGHTING);
	}
}
