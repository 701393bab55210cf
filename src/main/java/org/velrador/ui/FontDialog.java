/*
 * Modal dialog for picking an installed font family with a live preview. The inner FontChooser
 * panel fills the list, preselects the family equal to the given name, and on every list selection
 * rebuilds selectedFont at 24 points and shows it on the preview label. chooseFont shows the
 * dialog, blocks until OK or CANCEL hides it, and returns selectedFont. CANCEL sets it to null
 * first.
 */
package org.velrador.ui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.List;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;

public class FontDialog extends Dialog {

	public FontChooser font;
	/**
	 * Written by updatePreview on every selection change, so on OK it holds the last previewed
	 * font.
	 */
	public Font selectedFont;


	public FontDialog(Frame owner, String selected) {
		super(owner, "Choose font..");
		setLocation(new Point(100, 100));
		setSize(new Dimension(360, 242));

		font=new FontChooser(selected);
		add(font);
		setModal(true);
		UIUtils.blackify(this);
		pack();

	}
	
	public Font chooseFont() {
		setVisible(true);
		return selectedFont;
	}

	public class FontChooser extends Panel
	{
		JLabel preview;
		List fontList;
		Button okButton, cancelButton;

		public FontChooser(String selectedfont)
		{
			setLayout(new BorderLayout());

			preview = new JLabel("ABCD abcd 0123", JLabel.CENTER) {
				public Dimension getPreferredSize() {
					Dimension preferredSize=super.getPreferredSize();
					// Makes the label 20% larger in each direction so the 24-point sample has
					// room; the compound assignment casts the double product back to int.
					preferredSize.width*=1.2d;
					preferredSize.height*=1.2d;
					return preferredSize;
				}
			};

			fontList = new List();

			fontList.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent ev) {
					updatePreview();				
				}
			});

			fillFonts(selectedfont);
			// Runs once after filling so that selectedFont is set even if the user presses OK
			// without clicking a row.
			updatePreview();

			add(preview, BorderLayout.NORTH);
			add(fontList, BorderLayout.CENTER);
			Panel buttons = new Panel();
			okButton = new SimpleButton("OK") {
				public void action() {
					FontDialog.this.setVisible(false);				
				}
			};
			buttons.add(okButton);
			cancelButton = new SimpleButton("CANCEL") {
				public void action() {
					selectedFont=null;
					FontDialog.this.setVisible(false);
				}
			};
			buttons.add(cancelButton);
			add(buttons, BorderLayout.SOUTH);
			this.setLocation(new Point(100,100));

			// Packs the enclosing dialog, because this panel is built inside the dialog's
			// constructor before the font list has any rows.
			FontDialog.this.pack();
		}

		private void updatePreview() {
			final int size = 24;

			String preSel = fontList.getSelectedItem();
			selectedFont = new Font(preSel, Font.PLAIN, size);
			preview.setFont(selectedFont);

		}

		void fillFonts(String selected) {

			String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

			for (String font: fonts) {
				fontList.add(font);
			}

			int index=0;
			for (String font: fonts) {
				// The comparison is exact and case-sensitive, and the break stops at the first hit
				// so at most one row is selected.
				if (font.equals(selected)) {
					fontList.select(index);
					fontList.makeVisible(index);
					break;
				}
				index++;
			}
		}

	}

}
