/*
 * AWT Button that forwards each action event to an overridable action method, so callers subclass
 * it inline instead of writing listeners; the base action does nothing.
 */
package org.velrador.ui;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class SimpleButton extends Button {
	public SimpleButton(String title) {
		super(title);
		this.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				action();
			}
		});


	}

	protected void action() {		
	}
}
