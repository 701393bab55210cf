/*
 * Modal dialog that lets the user pick several input controllers and returns the choice as one
 * regular expression. The constructor lists every controller name from HIDController and
 * preselects those the incoming pattern matches. chooseControllers shows the dialog, blocks until
 * a button hides it, and returns the field selected. OK rebuilds that field from the ticked rows,
 * while CANCEL leaves the incoming pattern as it was.
 */
package org.velrador.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.List;
import java.awt.Panel;
import java.awt.Point;
import java.util.regex.Pattern;

import net.java.games.input.Controller;

import org.velrador.nubsi.HIDController;

public class ControllerDialog extends Dialog {
	/**
	 * Holds the incoming pattern until OK replaces it; chooseControllers returns whatever it holds
	 * when the dialog closes.
	 */
	public String selected;
	List controllerList;

	public ControllerDialog(Frame owner, String selected) {
		super(owner, "Choose controllers..");

		this.selected=selected;
		setModal(true);

		setLocation(new Point(100, 100));
		setSize(new Dimension(360, 242));

		setLayout(new BorderLayout());

		controllerList=new List();
		controllerList.setMultipleMode(true);
		fillList(this.selected);
		add(controllerList, BorderLayout.CENTER);

		Panel buttons=new Panel();
		buttons.add(new SimpleButton("OK") {
			public void action() {
				ControllerDialog.this.selected = "";
				for (String controller: controllerList.getSelectedItems()) {
					// Pattern.quote makes each name match literally even if it holds characters
					// such as "(" or "."; names A and B give "\QA\E|\QB\E|" before the trailing
					// bar is cut.
					ControllerDialog.this.selected+=Pattern.quote(controller)+"|";
				}
				// With no rows ticked the string stays empty, so nothing is trimmed and "" is
				// returned.
				if (ControllerDialog.this.selected.length()>1) {
					ControllerDialog.this.selected=ControllerDialog.this.selected.substring(0,
							ControllerDialog.this.selected.length()-1); // trim trailing '|'
				}
				ControllerDialog.this.setVisible(false);
			}
		});
		buttons.add(new SimpleButton("CANCEL") {
			public void action() {
				ControllerDialog.this.setVisible(false);
			}
		});
		add(buttons, BorderLayout.SOUTH);

		UIUtils.blackify(this);
		pack();
	}

	public String chooseControllers() {
		setVisible(true);
		return selected;
	}

	void fillList(String selected) {
		Controller[] controllers = HIDController.getControllers();

		for (Controller controller: controllers) {
			controllerList.add(controller.getName());
		}

		int index=0;
		// Row indices line up with array positions because the list was filled from the same array
		// in the same order just above.
		for (Controller controller: controllers) {
			// String.matches needs the pattern to cover the whole name, and a malformed pattern
			// throws PatternSyntaxException here.
			if (controller.getName().matches(selected)) {
				controllerList.select(index);
				controllerList.makeVisible(index);
			}
			index++;
		}

	}
}
