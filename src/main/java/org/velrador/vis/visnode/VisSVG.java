/*
 * Loads an SVG file named by the node's text and draws it through a Graphics2D that issues GL
 * calls, compiled into a display list the first time it renders and replayed afterwards.
 */
package org.velrador.vis.visnode;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGException;
import com.kitfox.svg.SVGUniverse;

import java.awt.Color;
import java.awt.Graphics2D;
import java.net.MalformedURLException;
import java.net.URL;

import org.elvator.gl.GLGraphics;
import org.elvator.graph.Node;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector3f;

public class VisSVG extends VisNode
{
	SVGDiagram svg;

	int dl;
	
	public VisSVG(Node n,Vector3f p)
	{
		super(n,p);

		URL url;
		try
		{
			url = new URL("file:" +n.text);
			SVGUniverse universe = new SVGUniverse();
			
			svg  = universe.getDiagram(universe.loadSVG(url));
			// The radius comes from the larger of the diagram's width and height, in SVG units
			// before the 1/100 scale applied when drawing.
			radius = Math.max(svg.getWidth(),svg.getHeight());
			
			
		} 
		catch (MalformedURLException e) 
		{ 
			e.printStackTrace();
		}

	}


	void renderSelf()
	{
		if(dl==0)
		{
			dl=GL11.glGenLists(1);
			GL11.glNewList(dl,GL11.GL_COMPILE);
	
			GL11.glScalef(1/100f,1/100f,1/100f);
			Graphics2D g = new GLGraphics();
			g.setColor(Color.white);
			
			try {
				svg.render(g);
			} catch (SVGException e) {
				e.printStackTrace();
			}
	
			GL11.glEndList();
		}
		
		GL11.glCallList(dl);
	}
}
