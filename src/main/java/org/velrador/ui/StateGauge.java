package org.velrador.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Label;

/** A gauge of which you can specify a state and a colour
 */
public class StateGauge extends Label {

	public void setState(Color c, String text) {
		// A property is set only when it changed, which avoids needless repaint requests.
		if (!c.equals( getBackground() ) )
			setBackground(c);
		if (!text.equals( getText() ) )
			setText(text);
		invalidate();

		// Walks up to the top-level container and validates it, so a new label size relays out the
		// whole window. The gauge must already have a parent.
		Container c1 = getParent (), c2;
		while ( (c2= c1.getParent()) != null) {
			c1 = c2;
		}
		c1.validate();
		repaint ();
	}
}
