/*
 * Draws a flat, clickable panel and, once clicked, a red marker box at the last hit point;
 * transform tilts the panel flat, and handleEvent sets the target that renderSelf draws.
 */
package org.velrador.vis.visnode;

import java.awt.event.MouseEvent;

import org.elvator.gl.GLPrimitives;
import org.elvator.graph.Node;
import org.velrador.vis.VisEvent;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector3f;

/** A clickable floor panel that marks the clicked point.
 */

public class VisInteractive extends VisNodeMousable {

	Vector3f target;
	float energy;
	
	VisBalistic balistic;
	
	public VisInteractive(Node node, Vector3f position) {

		super(node, position);
		h = 25000;
		w = 25000;
		radius = 25000;
	}
	
	/**
	 * The panel's depth comes from dim.z, and radius takes the larger side; dim.y is not used.
	 */
	public VisInteractive(Node node, Vector3f position, Vector3f dim) {
		super(null, position);
		w = dim.x;
		h = dim.z;
		radius = Math.max(w,h);
	}

	@Override
	/** Handle click: set target to the hit point */
	void handleEvent( VisEvent ve) {

		if( ve.awtEvent.getID() == MouseEvent.MOUSE_CLICKED ) {
			target = ve.hit;
			
			System.out.println(target);
		}
		
	}
	
	void transform() {
		super.transform();
		GL11.glRotatef(90,1,0,0);
	}
	
	@Override
	void renderSelf() {

		GL11.glColor3f(0.7f,0.3f,0.2f);
		// The offset pushes the quad back in depth so the marker drawn on it does not z-fight.
		GL11.glPolygonOffset(1,1);
		GLPrimitives.renderQuad(-w/2,-h/2,w/2,h/2);
		GL11.glPolygonOffset(0,0);
		
		if(target != null) {
			GL11.glColor3f(1,0,0);
			GL11.glTranslatef(target.x, target.y, target.z);
			GLPrimitives.renderBox(5,5,200);
		}
		
	}
}
