/*
 * Contract for turning polled device values into viewpoint or node motion; implementations may
 * leave either overload empty.
 */
package org.velrador.nubsi;

import org.velrador.vis.MouseViewpoint;
import org.velrador.vis.visnode.VisNode;

public interface ViewController {

	public abstract void apply(float[] values, MouseViewpoint vp);
	
	public abstract void apply(float[] values, VisNode node);

}
