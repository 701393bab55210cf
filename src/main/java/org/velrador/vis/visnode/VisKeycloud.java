package org.velrador.vis.visnode;

import org.elvator.graph.Node;
import org.lwjgl.util.vector.Vector3f;

/**
 * Arranges its children on the surface of a sphere.
 */
public class VisKeycloud extends VisNode {
	
	final float RADIUSFACTOR = 15f;

	public VisKeycloud(Node node, Vector3f position) {
		super(node, position);
	}
	
	@Override
	void renderSelf() {

		// layout is computed only once
		if(layoutLocked) return;

		int numchildren = children.size();

		// angular step between rows and between nodes of a row
		double step = 2*Math.PI/(Math.floor(Math.sqrt(numchildren*4))+1);
		
		// Example: 16 children give a radius of 15*sqrt(4/π), about 16.9.
		radius = RADIUSFACTOR * (float)Math.sqrt(numchildren/4f / Math.PI);

		// walk latitudes, spacing nodes wider near the poles
		int i=0;
		for(double a=step/2-Math.PI/2; a<Math.PI/2 && i<numchildren; a+=step)
			for(double b=step/2; b<Math.PI*2 && i<numchildren; b+=step/(1-Math.abs(a/Math.PI*2)))	
				children.get(i++).position =
					new Vector3f(
						    (float) (radius * Math.cos(a) * Math.cos(b)),
						    (float) (radius * -Math.sin(a)),
						    (float) (radius * Math.cos(a) * -Math.sin(b)));
		
		layoutLocked = true;
	}	
}
