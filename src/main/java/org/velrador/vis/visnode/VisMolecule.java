/*
 * On its first render, centers its children and sets radius, width and height to their enclosing
 * extent.
 */
package org.velrador.vis.visnode;

import org.elvator.graph.Node;
import org.lwjgl.util.vector.Vector3f;

public class VisMolecule extends VisNodeDraggable {

	public VisMolecule(Node node, Vector3f pos) {
		super(node,pos);
		
		radius=0;
		
	}


	void renderSelf() 
	{
	
		if( radius == 0 ) {
			center();
			radius=h=w=getExtends();
		}
		
	}

}
