package org.velrador.vis.visnode;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import org.elvator.gl.GLUtil;
import org.elvator.graph.Node;
import org.velrador.vis.VisClient;
import org.velrador.vis.VisEvent;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

/** A VisNode you can have mouse interaction with, like hover/click/drop. */
public abstract class VisNodeMousable extends VisNode {

    /** sensible minimum bounding box size.
     * Nodes nearer to the camera get no mouse events. */
	final float MINDEPTH = 12.0f;

	/** This nodes width, to be set by subclass. */
	public float w=MINDEPTH;

	/** This nodes height, to be set by subclass. */
	public float h=MINDEPTH / 3;

	/** This nodes depth, to be set by subclass. */
	public float l=MINDEPTH / 12;

	/** the mouse event currently being handled */
	MouseEvent me;

	VisNodeMousable(Node node, Vector3f pos) {
		super(node, pos);
	}

	abstract void handleEvent(VisEvent  event);
	
	class Ray
	{
		Vector3f start;
		Vector3f dir;

		public Ray ( Vector3f s, Vector3f d ) {
			start=s;
			dir=d;
		}
	}

	boolean hit(Ray r,Vector3f out)
	{
		// my current 3D position
		
		Vector3f pos = GLUtil.getPosition();
		
		// don't handle events too near to the camera
		
		float dist =-pos.z;
		
		// Nodes closer to the camera than MINDEPTH never report a hit.
		if( dist < MINDEPTH ) return false; 
		
		float t,x,y;
		
		// Ebene mit Normale in Viewer Richtung
		Vector3f n = new Vector3f( 0,0,-1 );
  
		// Parameter des Schnittpunktes
		t = r.start.z / Vector3f.dot( r.dir, n );
   
		if(t<0) return false;
		
		// Koordinaten des Schnittpunktes
		Vector3f rdt = (Vector3f) new Vector3f(r.dir).scale(t);
		Vector3f.add(r.start, rdt, out);   	
		
		// trivial boundary check
		x=out.x;
		y=out.y;

		// Strict bounds of a w by h box centered on the local origin.
		return  x > -w/2  && y > -h/2  && x < w/2  && y < h/2 ;
	}
	
	
	/** hitSphere: Check if this subtree's extends get hit by a ray.
	 * @param ray Ray origin and direction. TODO: direction should be normalized
	 * @return true if bounding sphere is passed by (but maybe not hit) by ray.
	 */
	public boolean hitSphere(Ray r){

		// Calculate the intersection with this volume's sphere.
		// Returns true if the ray intersects the Sphere.
		
		double  t0, t1, A, B, C;

		// formula for the intersection between ray and spehre

		A = Vector3f.dot ( r.dir, r.dir ) ;
		B = 2 * Vector3f.dot ( r.start, r.dir ) ;
		C = Vector3f.dot (  r.start , r.start  ) - (radius*radius);

		double d = B*B - 4*A*C;

		// No intersection.
		if( d < 0 ) { 
			return false;
		}

		t0 = (-B - Math.sqrt(d)) / (2*A);
		t1 = (-B + Math.sqrt(d)) / (2*A);

		// If t0 and t1 are both negative, the spehre is behind the ray.

		if ((t0 > 0 ) || (t1 > 0))
		{ 
			// A positive root means the sphere lies ahead or the ray starts inside it.
			return true;
		}
		return false;	
	}
	
	/** build Ray given start and end point */
	Ray buildRay( Vector4f start, Vector4f end)
	{
		Matrix4f m = new Matrix4f();
		m.load(currentTransform);
		m.invert ();

		// start and end are transformed in place, so the caller's vectors change.
		Matrix4f.transform( m, start, start);
		Matrix4f.transform( m, end, end);

		Vector3f dir=Vector3f.sub (new Vector3f(end), new Vector3f(start), null);
		dir.normalise();
		return new Ray( new Vector3f( start ), dir );
	}

	/** build ray passing through given mouse coordinates. Uses depth range 0 to -1,
	 *  /fov/aspect and current transform matrix. */
	Ray buildRay(float x, float y)
	{
		VisClient c = this.getRoot().client;
		// Pixels map to -1..1, e.g. x=0 gives -1 and x=width gives 1. y is negated below because
		// screen y grows downward.
		x = 2 * (x/c.panel.getWidth())-1;
		y = 2 * (y/c.panel.getHeight())-1;

		// TODO: centralized screen const
		return buildRay( new Vector4f (0,0,0,1),  new Vector4f( x*GLUtil.aspect,-y,-1/GLUtil.fov,1) );
	}

    /** am I currently being dragged? */
    public boolean isDragged() {
        return getRoot().client.dragged==this;
    }

	void handleEvents() 
	{

		VisClient client = getRoot().client;
		List<AWTEvent> evs2d = getRoot().client.events;
		List<VisEvent> evs = getRoot().client.events3d;
		
		// 3D events (as they arrive from children) 
		// are only relevant to their source,
		// remove here not processed events aimed at me, to avoid memory leak on unsubscribed objects
		for(VisEvent e : evs.toArray(new VisEvent[0]) )
		{
			if(e.getSource() == this)
			{
				handleEvent(e);
				evs.remove(e);
			}
		}
		
		
		// while being dragged, I do not need to get other elements.
		if( client.dragged!=null && !isDragged() )
			return;
		
		
		// Events from 2D side to be processed.
		// Mouse events on two nodes may occur in the same paint pass,
		// only the nearest one keeps the event.
		boolean hit;
		Vector3f hitPos;
		float depth;
		
		for (AWTEvent ev : evs2d.toArray(new AWTEvent[0]) ) 
		{
			if( ev instanceof MouseEvent ) 
			{
				me = (MouseEvent)ev;
				
				Ray r = buildRay( me.getX(), me.getY() );
	
				depth = -GLUtil.getPosition().z;
				hitPos = new Vector3f();
	
				if( isDragged() )
				{
					// While dragged, the event goes straight to handleEvent whether or not the box
					// was hit. hit() is needed here to fill hitPos.
					hit = hit(r, hitPos);
					// Drag-Events soon should be handled by the draggable node. by now -> as 3D events
					handleEvent (new VisEvent( me.getID(), this, me, hitPos, 0 ));
				}
				else 
				{
					
					hit = hit(r,hitPos);
					
					if( hit )
					{
						VisRoot root = getRoot();
		
						// for depth comparing, translate to world transformed space
						if( !( root instanceof VisHUD ) )
						{			
							// World distance from the mouse viewpoint, so nodes under different
							// parents compare fairly. HUD nodes keep the view depth.
							depth = Vector3f.sub( traverse(root, hitPos), root.client.mouseViewpoint, null ).length();
						}
		
						// Is there a 3D event at this depth aimed at another object X ?
						// yes -> don't register mine.
		
						// XXX: why do I handle the 3D event if it has a deeper then me?
						// shouldn't it be X to handle it?
		
						
						VisEvent n = null;
		
						// If several events from other sources match, the last one wins.
						for( VisEvent e : evs )
							if( e.getID() == me.getID() && e.getSource() != this )
								n = e;							
		
						// Only a strictly nearer hit takes over, and at equal depth the earlier
						// one stays.
						if( n==null || n.depth > depth)
						{
							// now, queue the filtered, transformed event again
							
							// but it's aimed at me
							evs.add( new VisEvent( me.getID(), this, me, hitPos, depth ) );
		
							// and we have some visual feedback.
							client.setHoovered=this;
							
							// noone else is eligible to handle it
							if (n!=null)
								evs.remove(n);
						}									
					}
				}
			}
		}
	}



	public boolean isHoovered() {
		return getRoot().client.hoovered==this;
	}

	
	@Override
	void killSelf() {
		VisRoot r = getRoot();
		// Clears the hover so the client does not keep pointing at a killed node.
		if( r!=null && r.client.hoovered==this) 
			r.client.hoovered=null;
		// paintGL copies setHoovered into hoovered, so that one is cleared as well
		if( r!=null && r.client.setHoovered==this) 
			r.client.setHoovered=null;
	}

}
