/*
 * Ship-like viewpoint steering: roll and elevation ease toward inverted stick values by speed.
 */
package org.velrador.nubsi;

import org.velrador.vis.MouseViewpoint;
import org.velrador.vis.visnode.VisNode;

public class ShipController implements ViewController {

	float	speed;


	public ShipController(float speed) {
		this.speed = speed;
		
	}

	public void apply(float[] values, VisNode node) {
	}

	public void apply(float[] values, MouseViewpoint vp) {

		vp.delevation += (-values[1]-vp.elevation)*speed;
		// Assigned, not added, so forward drift stays constant.
		vp.dforward = 0.5f;
		vp.droll += (-values[0]-vp.roll)*speed;
	}
	


}
