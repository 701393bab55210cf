/*
 * Builds a preferences window by reflection over those public fields of Prefs.current whose names
 * match a regular expression. Each boolean, int or String field gets an input whose listener
 * writes straight back into Prefs.current, so edits take effect while the window is open. OK saves
 * the current object, and CANCEL restores a clone taken when the dialog was created. DEFAULT,
 * offered only when the filter is ".*", swaps in a clone of the defaults and rebuilds the panel.
 * String fields whose names end in dir, font or controllers also get a "..." button that opens the
 * matching chooser.
 */
package org.velrador.ui;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;

import org.velrador.vis.Prefs;

public class PrefsDialog {
	Panel prefsPanel;
	/**
	 * Field initialisers run before the constructor body, so this snapshot is taken before any
	 * widget can change Prefs.current.
	 */
	Prefs lastPrefs = Prefs.current.clone();

	static void setTooltip(Field f, Component c) {
		// Help text is keyed by field name; a field without an entry gets no tooltip.
		String tip = Prefs.help.get(f.getName());
		if (tip!=null)
			new Tooltip (tip, c);
	}

	public static Checkbox getPrefsCheckbox(final Field f) {
		final Checkbox cb = new Checkbox("", (Boolean)Prefs.current.get(f)); 
		setTooltip(f, cb);
		cb.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				Prefs.current.set(f, cb.getState());
			}
		});
		return cb;
	}

	public static TextField getPrefsStringInput(final Field f, int width) {

		final TextField tf = new TextField ((String)Prefs.current.get(f), width);
		setTooltip(f, tf);
		tf.addTextListener(new TextListener() {
			public void textValueChanged(TextEvent e) {
				Prefs.current.set(f, tf.getText());
			}
		});
		return tf;
	}

	public static Panel getPrefsIntInput(final Field f) {
		final TextField tf = new TextField (String.valueOf(Prefs.current.get(f)), 8);
		setTooltip(f, tf);
		tf.addTextListener(new TextListener() {
			public void textValueChanged(TextEvent e) {
				// Partial input such as "" or "-" makes parseInt throw NumberFormatException,
				// which ends this event; Prefs.current then keeps the last value that parsed.
				Prefs.current.set(f, Integer.parseInt(tf.getText()) );
			}
		});


		Panel p= new Panel();
		p.add(new Label(f.getName())); 
		p.add(tf);
		return p;
	}

	public PrefsDialog() {
		this(".*");
	}

	Panel getFieldsPanel(String filter) {
		Panel result = new Panel();
		result.setLayout(new FlowBreakLayout(500));

		// Types other than boolean, int and String are skipped without any input.
		for (final Field f: Prefs.current.getClass().getFields()) {
			if (!f.getName().matches(filter)) continue;
			Class type = f.getType();
			if (type==boolean.class) {
				Panel p = new Panel();
				p.setBackground(new Color(100, 100,100));
				p.add(getPrefsCheckbox(f));
				p.add(new Label(f.getName()));
				result.add(p);
			} else if (type==int.class) {
				result.add(getPrefsIntInput(f));
			} else if (type==String.class) {
				Panel p = new Panel();
				
				Label label=new Label(f.getName(), Label.LEFT);
				label.setPreferredSize(new Dimension(100, 20));
				p.add(label);
				
				TextField inputField = getPrefsStringInput(f, 50);
				p.add(inputField);

				if (f.getName().endsWith("dir")) {
					p.add(createFileChooserButton(f.getName(), inputField));
				} else if (f.getName().endsWith("font")) {
					p.add(createFontChooserButton(inputField));
				} else if (f.getName().endsWith("controllers")) {
					p.add(createControllerChooserButton(inputField));
				}
				
				result.add(p);
			}
		}
		UIUtils.blackify(result);
		return result;
	}
	
	SimpleButton createFontChooserButton(final TextField inputField) {
		return new SimpleButton("...") {
			protected void action() {
				String family;
				// Starts from the saved preference rather than the text field, dropping everything
				// after the first dot, so "Serif.bold" preselects "Serif".
				if (Prefs.current.font.contains(".")) {
					family = Prefs.current.font.split("\\.")[0];
				} else {
					family = Prefs.current.font;
				}
				FontDialog md = new FontDialog(frame, family);
				
				Font chosen = md.chooseFont();
				if (chosen != null) // null when the dialog was cancelled
					inputField.setText(chosen.getFamily());
			}
		};

	}
	
	SimpleButton createFileChooserButton(final String title, final TextField inputField) {
		return new SimpleButton("...") {
			protected void action() {
				DirectoryChooser dc = new DirectoryChooser("Choose "+title+"...",
						new File(inputField.getText()));
				// chooseDir returns the starting path on cancel, so cancelling leaves the field as
				// it was.
				inputField.setText( dc.chooseDir() );
			}
		};
	}

	SimpleButton createControllerChooserButton(final TextField inputField) {
		return new SimpleButton("...") {
			protected void action() {
				ControllerDialog md = new ControllerDialog(frame, inputField.getText());
				// ControllerDialog returns the text it was given when cancelled, so the field is
				// then unchanged.
				inputField.setText(md.chooseControllers() );
			}
		};
	}
	

	/**
	 * This one frame hosts the panel and owns the font and controller dialogs; DirectoryChooser
	 * makes its own owner.
	 */
	private Frame frame = new Frame("vis/space Preferences");
	
	public PrefsDialog(final String filter) {
		prefsPanel=getFieldsPanel(filter);
		
		final Frame f=this.frame;

		ScrollPane sp=new ScrollPane();
		sp.add(prefsPanel);
		
		Panel p=new Panel();

		if (filter.equals(".*")) {
			p.add(new SimpleButton("DEFAULT") {
				protected void action() {
					Prefs.current=Prefs.defaults.clone();
					// The panel is rebuilt because the existing widgets still show the values of
					// the replaced object, although their listeners would write into the new one.
					sp.remove(prefsPanel);
					prefsPanel=getFieldsPanel(filter);
					sp.add(prefsPanel);
					sp.validate();
				}
			});
		}
		
		p.add(new SimpleButton("OK") {
			protected void action() {
				Prefs.current.save();
				f.dispose();
			}
		});
		
		p.add(new SimpleButton("CANCEL") {
			protected void action() {
				// Closing the window with its close box only disposes it, which keeps the live
				// edits in Prefs.current without saving them.
				Prefs.current=lastPrefs;
				f.dispose();
			}
		});

		f.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent arg0) {
				f.dispose();
			}
		});
		f.add(sp, BorderLayout.CENTER);
		f.add(p, BorderLayout.SOUTH);

		f.setSize(600, 600);
		f.setVisible(true);
		f.setSize(600, 500);
		UIUtils.blackify(f);
		sp.setWheelScrollingEnabled(true);

	}

}
