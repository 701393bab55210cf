/*
 * A clickable 250-unit square, laid flat by a 90° rotation about x, that records where it is
 * pressed or dragged and hands the point to a sibling launcher, found or created the first time it
 * renders.
 */
package org.velrador.vis.visnode;

import java.awt.event.MouseEvent;

import org.elvator.gl.GLPrimitives;
import org.elvator.graph.Node;
import org.velrador.vis.VisEvent;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector3f;

public class VisTarget extends VisNodeMousable
{
	Vector3f target;
	float energy;
	VisBalistic balistic;
	
	public VisTarget(Node n, Vector3f p)
	{
		super(null, p);

		h=250;
		w=250;
		radius=250;

	}
	
	void handleEvent(VisEvent e)
	{
		int id=e.awtEvent.getID();
				
		if(id==MouseEvent.MOUSE_DRAGGED||id==MouseEvent.MOUSE_PRESSED)
		{
			target=e.hit;
				
			// calculate a shoot direction matching the velocities
			balistic.target=traverse(balistic,target);
		}

	}
	
	void transform()
	{
		super.transform();
		GL11.glRotatef(90,1,0,0);
	}
	
	void renderSelf()
	{
		// look for an existing launcher among the siblings
		if(balistic==null)
			for(VisNode n:parent.children)
				if(n instanceof VisBalistic)
					balistic = (VisBalistic) n;

		// else create a launcher
		if(balistic==null)
			parent.add(balistic = new VisBalistic(null,new Vector3f(0,20,50)));
		
		if(target!=null)
		{
			GL11.glColor3f(1,1,1);
			GL11.glTranslatef(target.x,target.y,target.z);
			GLPrimitives.renderBox(1,1,1);
		}
	}
}
