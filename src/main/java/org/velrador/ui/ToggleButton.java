/*
 * Button that flips a public toggled flag on each press and shows it by colour: orange when on,
 * light grey when off.
 */
package org.velrador.ui;

import java.awt.Color;

public class ToggleButton extends SimpleButton{
	public ToggleButton(String label) {
		super(label);
	}
	
	public ToggleButton(String label, boolean toggled) {
		super(label);
		// Storing the inverse and then running action once leaves the flag at the requested value
		// and sets the matching colour.
		this.toggled=!toggled;
		action();
	}
	
	public boolean toggled=false;

	@Override
	protected void action() {
		toggled=!toggled;
		if (toggled) {
			setBackground(Color.ORANGE);
		} else {
			setBackground(Color.LIGHT_GRAY);
		}
	}

}
