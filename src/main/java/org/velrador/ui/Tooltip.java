/*
 * Window that shows multi-line help text beside the pointer while the pointer is over an owner
 * component. The constructor attaches a mouse listener to the owner. Entering calls addToolTip,
 * which sizes the window from the owner font's metrics, places it and shows it; leaving or
 * pressing hides it. Nothing is shown while Prefs.current.tooltips is off, and dispose detaches
 * the listener.
 */
package org.velrador.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.DisplayMode;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import org.velrador.vis.Prefs;

/** A Window that does automagic tooltipping.
 *
 */
public class Tooltip extends Window {

	String tip;
	Component owner;

	Container mainContainer;
	
	final int HORIZONTAL_ENLARGE=10;
	int linecount;
	/**
	 * Stays 0 until the first addToolTip measures the font, and paint positions lines from it.
	 */
	int lineheight=0;
	
	MouseListener listener; 

	public Tooltip(String tip, Component owner) {
		super((Window) null);
		this.tip=tip;
		this.owner=owner;
		
		// split drops trailing empty strings, so "a\nb\n" counts 2 lines, matching what paint
		// draws.
		linecount = tip.split("\\n").length;

		listener = new MouseAdapter() {
			public void mouseEntered(java.awt.event.MouseEvent e) {
				addToolTip(e);
			}
			public void mouseExited(MouseEvent e) {
				Tooltip.this.setVisible(false);
			};
			public void mousePressed(MouseEvent e) {
				Tooltip.this.setVisible(false);
			};
		};
		owner.addMouseListener(listener);
		UIUtils.blackify(this);
	}
	
	public void dispose() {
		owner.removeMouseListener(listener);
		super.dispose();
	}
	
	public void paint(Graphics g) {
		g.drawRect(0, 0, getSize().width-1, getSize().height-1);
		String[] lines = tip.split("\\n");
		for (int i=0;i<lines.length;i++) {
			String line = lines[i];
			// Baseline of line i sits 3 pixels above its slot bottom; with a line height of 15,
			// lines land at 12, 27, 42.
			g.drawString(line, 3, lineheight*(i+1)-3);
		}
	}

	public void addToolTip(MouseEvent e) {
		if (!Prefs.current.tooltips) return;
		DisplayMode cdm = owner.getGraphicsConfiguration().getDevice().getDisplayMode();

		Point loc = MouseInfo.getPointerInfo().getLocation();
		int x= loc.x+1;
		int y= loc.y+16;

		
		// A tip past the display's right edge is shifted left to end there; one past the bottom is
		// moved so its lower edge ends 16 pixels above the pointer.
		if (x+getWidth() > cdm.getWidth()) {
			x=cdm.getWidth()-getWidth();
		}
		if (y+getHeight() > cdm.getHeight()) {
			y-=32+getHeight();
		}
		
		FontMetrics fontMetrics = getFontMetrics(owner.getFont());
		this.lineheight=fontMetrics.getHeight();
		int width = 0;
		for (String s : tip.split("\\n")) {
			width = Math.max(width, fontMetrics.stringWidth(s));
		}

		// Width is the widest line plus a 10-pixel margin; height is line count times line height.
		setSize(width+HORIZONTAL_ENLARGE, lineheight*linecount);
		setLocation(x, y);
		setVisible(true);
	}

	static Window findTop(Component c) {
		Component p = c;
		while (p != null && !(p instanceof Window)) {
			p=p.getParent();
		}
		return (Window)p;
	}

}
