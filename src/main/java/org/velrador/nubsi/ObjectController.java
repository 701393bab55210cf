/*
 * Slides a scene node along x and z from the first two input values, scaled by speed and the
 * client's frame time; viewpoint input is ignored.
 */
package org.velrador.nubsi;

import org.velrador.vis.MouseViewpoint;
import org.velrador.vis.VisClient;
import org.velrador.vis.visnode.VisNode;

public class ObjectController implements ViewController {

	public void renderSelf() {
	}

	
	float	speed;


	public ObjectController(float speed) {
		this.speed = speed;
	}

	public void apply(float[] values, VisNode node) {


		VisClient client = node.getRoot().client;
		
		// E.g. value 0.5, speed 3, dt 0.02 moves x by 1.2.
		node.position.x += values[0] * 40.0f * speed * client.dt;
		node.position.z += values[1] * 40.0f * speed * client.dt;
	}

	@Override
	public void apply(float[] values, MouseViewpoint viewpoint) {
	}
	
	

}
