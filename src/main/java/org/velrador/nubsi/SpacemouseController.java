/*
 * Turns six-axis puck input into motion: with values[6] positive (button 1) it rotates and moves a
 * transformable node, otherwise it pans and turns the viewpoint. Every delta is multiplied by the
 * per-device scale and a fixed speed.
 */
package org.velrador.nubsi;

import org.velrador.vis.MouseViewpoint;
import org.velrador.vis.visnode.VisNode;
import org.velrador.vis.visnode.VisNodeTransformable;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;

public class SpacemouseController implements ViewController {

	float	scale	= 1;

	public SpacemouseController(float scale) {
		this.scale = scale;
	}

	float	transSpeed			= 0.15f;
	float	rotSpeed			= 0.001f;
	float	nodeTransSpeed	= 0.0015f;
	float	nodeRotSpeed		= 0.0001f;

	public void apply(float[] values, VisNode node) {

		if (values[6] > 0) { // button 1 pressed

			if (!(node instanceof VisNodeTransformable))
				return;

			// The node's matrix is rotated in place around y, then x, then z.
			Matrix4f mat = ((VisNodeTransformable) node).transform;

			mat.rotate(-values[4] * nodeRotSpeed * scale, new Vector3f(0, 1, 0));
			mat.rotate(values[3] * nodeRotSpeed * scale, new Vector3f(1, 0, 0));
			mat.rotate(values[5] * nodeRotSpeed * scale, new Vector3f(0, 0, 1));

			Vector3f trans = new Vector3f(values[0], -values[1], values[2]);
			trans.scale(scale * nodeTransSpeed);

			// Position is updated in place by adding the scaled translation.
			Vector3f.add(node.position, trans, node.position);

		}

	}

	public void apply(float[] values, MouseViewpoint vp) {

		// Button held means node mode, so the viewpoint stays still.
		if (values[6] > 0) { // button 1 pressed
			return;
		}

		vp.dforward += -values[2] * transSpeed * scale;
		vp.dstrafe += values[0] * transSpeed * scale;
		vp.dlift += -values[1] * transSpeed * scale;

		vp.dangle += -values[4] * rotSpeed * scale;
		vp.delevation += values[3] * rotSpeed * scale;
	}

}
