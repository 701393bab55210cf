package org.velrador.vis.visnode;

import java.awt.event.MouseEvent;

import org.elvator.gl.GLUtil;
import org.elvator.graph.Node;
import org.velrador.vis.VisClient;
import org.velrador.vis.VisEvent;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

/** A VisNodeMousable you can pick up with left button. */
public abstract class VisNodeDraggable extends VisNodeMousable {

	/** fix coordinate used while dragged */
	Vector3f handle;

	/** Depth where handle was originally.
	 * Will be updated only if dragged from outside. */
	float hitDepth;

	protected VisNodeDraggable(Node node, Vector3f pos) {
		super(node, pos);
	}

	/* (non-Javadoc)
	 * Additionally compute current view-parallel depth position
	 */
	boolean hit(Ray r, Vector3f out)
	{
		boolean hit = super.hit(r, out);

		// out is always overwritten with the view-parallel point, while the returned flag still
		// comes from the box test.
		hitViewParallel(r, out);

		return hit;
	}

	/** compute current coordinates being hit by ray
	 *  in a view-parallel variant */
	void hitViewParallel(Ray r, Vector3f out) 
	{
		// compute the depth of the hit plane
		// only possible if all trafos consist of uniform scale and rotation

		float scale = Matrix4f.transform(currentTransform, new Vector4f( 1,0,0,0 ),null).length();

		// out: point with same depth-component than handle.
		// Case new element: this is the current view-parallel depth
		// Case moved from child, use saved depth

		float d;
		if( handle == null ) 
			d= GLUtil.getPosition().length();
		else
			d= hitDepth;
		
		// d is a view distance, and dividing by scale converts it to local units, e.g. d 100 at
		// scale 2 gives 50.
		Vector3f dir = (Vector3f) new Vector3f( r.dir ).scale( d / scale );

		Vector3f.add( r.start, dir, out );
	}


	/* (non-Javadoc)
	 * makes sense to have infinity radius while dragged.
	 */
	float getExtends() {
		// MAX_VALUE keeps the node from being frustum culled while it follows the mouse.
		if (isDragged())
			return Float.MAX_VALUE;
		return super.getExtends();
	}


	/* (non-Javadoc)
	 * handle dragging related events,
	 * keep track of mouse location relative to origin
	 */
	void handleEvent(VisEvent  event)	
	{
		if( event.getID() == MouseEvent.MOUSE_PRESSED ) 
		{
			VisClient client = getRoot().client;

			if( ! isDragged() )
				handle = null;

			client.dragged = this;
			handle = event.hit;
			// The depth is fixed at press time and reused for every drag step.
			hitDepth = GLUtil.getPosition().length();
		}

		else if( isDragged() ) 
		{
			if( event.getID() == MouseEvent.MOUSE_DRAGGED ) {
				Vector3f trans = event.hit;
				// Modifies event.hit in place to the offset from the grab point.
				Vector3f.sub(trans, handle, trans);

				position.set( traverse(parent, trans) );
			}
			// a click within one frame brings its release only after the press
			else if( event.getID() == MouseEvent.MOUSE_RELEASED )
				getRoot().client.dragged = null;
		}
	}

}
