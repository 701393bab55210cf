/*
 * Draws a translucent base plate with radial rays and rings that follows the root's epicenter, and
 * holds a few child nodes; render skips the whole node, children included, when the structure
 * preference is off.
 */
package org.velrador.vis.visnode;

import org.elvator.graph.Node;
import org.velrador.vis.Prefs;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector3f;

/**
 * renders base plate and additional structures.
 */
public class VisStructure extends VisNode implements VisUI
{
	public VisStructure()
	{
		super(null,new Vector3f());
		
		if(Prefs.current.baseURL!=null)
			add(new VisLog());
		
		radius=1e4f;
	
		add(new VisBit(null,new Vector3f(0,30,0)));
		add(new VisDir(new Node(""),new Vector3f(10,10,-10)));
	}
	
	public void render() 
	{
		if(!Prefs.current.structure) return;
		super.render();
	}

	void renderSelf()
	{
		// stick with player.
		position.set(getRoot().epicenter);
		// Repositioned every frame, 20 units below the epicenter.
		position.y-=20;

		// render base plate as a transparent square
		GL11.glPolygonOffset(5, 5);
		GL11.glColor4f(0,0,0.3f,0.31f);
		GL11.glBegin(GL11.GL_QUADS);
			GL11.glVertex3d(-radius,0,radius);
			GL11.glVertex3d(+radius,0,radius);
			GL11.glVertex3d(+radius,0,-radius);
			GL11.glVertex3d(-radius,0,-radius);
		GL11.glEnd();
		
		// render rays and circles on the base plate.
		GL11.glPolygonOffset(0,0);
		GL11.glColor3f(0.65f,0.8f,0.65f);
		GL11.glBegin(GL11.GL_LINES);
		GL11.glVertex3f(0,0,0);
		GL11.glVertex3f(radius,0,0);
		GL11.glVertex3f(0,0,0);
		GL11.glVertex3f(0,radius,0);
		GL11.glEnd();

		GL11.glColor4f(0.65f,0.8f,0.65f,0.3f);
		GL11.glBegin(GL11.GL_LINES);
		// Steps of 0.1π give 20 rays around the circle.
		for(double a=0;a<2*Math.PI;a+=0.1*Math.PI)
		{
			GL11.glVertex3f(0,0,0);
			GL11.glVertex3d(radius*Math.sin(a),0,radius*Math.cos(a));
		}	
		GL11.glEnd();
		// Rings grow by a factor of 1.3 from radius 1, so with radius 1e4 there are 36 rings, the
		// largest about 9,700.
		for(double r=1;r<radius;r*=1.3)
		{
			GL11.glBegin(GL11.GL_LINE_LOOP);
				for(double a=0;a<2*Math.PI;a+=0.1)
					GL11.glVertex3d(r*Math.sin(a),0,r*Math.cos(a));
			GL11.glEnd();
		}
	}
}
