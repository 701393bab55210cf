/*
 * Builds a small Swing panel of sample widgets inside a GLContainer, paints it centered on the
 * node, and forwards mouse events to it converted to container pixel coordinates.
 */
package org.velrador.vis.visnode;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JTextField;

import org.elvator.gl.GLContainer;
import org.elvator.graph.Node;
import org.velrador.ui.UIUtils;
import org.velrador.vis.VisEvent;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector3f;

public class VisTest extends VisNodeMousable
{
	GLContainer c = new GLContainer();
		
	public VisTest(Node n,Vector3f p)
	{
		super(n,p);
		
		c.setLayout(new FlowLayout());

		c.add(new JButton("HALLO"));
		c.add(new JButton("DUDA"));

		c.add(new JList(new String[]{"HALLO","oder","DUDA","?"}));
		
		JEditorPane t=new JEditorPane("text/html","<font color=#998877>hallo.<br>jawoll<br>nagut</font>");
		c.add(t);

		JTextField x=new JTextField("text");
		x.setCaretColor(Color.white);
		c.add(x);
		
		c.add(new JCheckBox("arsch an/aus"));

		c.pack();
		c.setVisible(true);
		c.setLocation(1000,1000);
		
		UIUtils.blackify(c);
		
		c.doLayout();
		
		Rectangle r=c.getBounds();
		
		// The packed size becomes the node's width and height, which both drawing and event
		// mapping use to center the panel.
		w=r.width;
		h=r.height;
		
		System.out.println(r.x+", "+r.y);
		radius=Math.max(w,h);
	}

	void renderSelf()
	{
		GL11.glTranslatef(-w/2,h/2,0);
		c.paint(c.gra);
	}
	
	void handleEvent(VisEvent event)
	{
		if(event.awtEvent != null)
		{
			MouseEvent me = event.awtEvent;
			// The hit point is shifted by half the size and its y flipped: with w=200 and h=100, a
			// hit at (0,0) maps to pixel (100,50) and (-100,50) maps to (0,0). The click count is
			// always 1.
			MouseEvent nev = new MouseEvent(
				c,
				me.getID(), me.getWhen(), me.getModifiers(),
				(int)(event.hit.x+w/2),
				(int)(-event.hit.y+h/2),
				1,
				me.isPopupTrigger());
			
			c.dispatchEvent(nev);
		}
	}
}
