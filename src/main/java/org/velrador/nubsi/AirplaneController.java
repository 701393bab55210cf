/*
 * Maps joystick axes to flight-like viewpoint motion: values[0] steers roll, values[1] elevation,
 * values[2] throttles forward; node input is ignored.
 */
package org.velrador.nubsi;

import org.velrador.vis.MouseViewpoint;
import org.velrador.vis.visnode.VisNode;

public class AirplaneController implements ViewController {

	float	speed;


	public AirplaneController(float speed) {
		this.speed = speed;
	}

	public void apply(float[] values, VisNode node) {
	}

	public void apply(float[] values, MouseViewpoint vp) {

		vp.dangle += vp.roll;
		vp.dforward += -(vp.elevation*100.0f-30)*(float)Math.cos(vp.elevation) * values[2] * 5;
		vp.dlift += (float)Math.sin(vp.elevation)*100;
		// Eases elevation toward the stick, e.g. speed 0.2, stick 0.5, elevation 0 adds 0.1.
		vp.delevation += (values[1]-vp.elevation)*speed;
		vp.droll += (-values[0]-vp.roll)*speed;
	}
	


}
