/*
 * Draws a translucent rounded button whose colour shows hover and toggle state, and which widens
 * on hover to fit a text panel with the help caption. A mouse-release event calls the subclass's
 * handleClick with the button number, and other events are ignored.
 */
package org.velrador.vis.visnode;

import static org.elvator.gl.GLPrimitives.*;
import static org.lwjgl.opengl.GL11.*;

import java.awt.event.MouseEvent;

import org.elvator.gl.GLTextPanel;
import org.velrador.vis.VisEvent;
import org.lwjgl.util.vector.Vector3f;

/**
 * A clickable button showing a help caption when hovered.
 */
public abstract class VisButton  extends VisNodeMousable implements VisUI {

	public String help; // Caption text shown when moving the mouse over
	public boolean toggled = false; // Is this button toggled

	GLTextPanel helpPanel;
	static float CORNER_RADIUS = 0.3f;

	VisButton(String title, Vector3f pos) {
		super(null, pos);

		help = title;
		// Width shrinks as pos.y grows: y 0 gives 1, y 2.5 gives 0.5 and y 5 gives 0.
		w = 1 - pos.y/5;
		h = 1;
		radius = 2;
	}

	/** 
	 * Called when this button is clicked.
	 */
	public abstract void handleClick(int button);

	void handleEvent(VisEvent e) {
		if( e.getID() == MouseEvent.MOUSE_RELEASED ) {			
			handleClick( e.getButton() );
		}
	}

	GLTextPanel getHelpPanel() {
		// The panel is built from help on first use and then reused, so a later change to help
		// does not show.
		if( helpPanel == null )
			helpPanel = new GLTextPanel(help, 0, 0);

		return helpPanel;
	}

	void renderHelp() {

		glPushMatrix();
		
		// Buttons left of x 0 start the caption at the button's origin; the others shift it left
		// by half the panel width.
		if( position.x<0 )
			glTranslatef(0, -h + 0.5f, 0);
		else
			glTranslatef(-getHelpPanel().w/2, -h + 0.5f, 0);
		
		Vector3f scale = new Vector3f(0.5f, 1, 1);
		scale.scale(h);
		
		// Scales by h/2 across and h up, so a button of height 1 shows the text at half width.
		glScalef(scale.x, scale.y, scale.z);
		
		getHelpPanel().render();
		
		glPopMatrix();
	}

	void renderSelf() {

		if( isHoovered() ) {

			if( toggled )
				glColor4f(1, 0.5f, 0, 0.8f);				
			else
				glColor4f(1, 0.8f, 0, 0.7f);

		} else {

			if( toggled )
				glColor4f(1,1,0.5f, 0.5f);
			else
				glColor4f(0.5f, 0.5f, 0.5f, 0.4f);
		}

		glPolygonOffset(1.0f,1.0f);

		// render helper with fake width
		if(isHoovered())
			renderRoundQuad(getHelpPanel().w + 0.5f, h, CORNER_RADIUS);
		else
			renderRoundQuad(w, h, CORNER_RADIUS);

		if( isHoovered() ) {
			glColor3f(1, 1, 1);
			renderHelp();
		}
	}
}
