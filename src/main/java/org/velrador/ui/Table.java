/*
 * Panel that paints rows of strings in fixed-width columns. Its preferred size is the sum of the
 * column widths by the row count times 20 pixels.
 */
package org.velrador.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.util.ArrayList;
import java.util.List;

public class Table extends Panel{
	public List<String[]> rows = new ArrayList<String[]>();
	public int[] colwidths;
	
	public Table(int[] colwidths) {
		this.colwidths=colwidths;
	}
	
	@Override
	public Dimension getPreferredSize() {
		int width = 0;
		for (int colwidth : colwidths) {
			width+=colwidth;
		}
		int height = rows.size() * ROWHEIGHT;
		return new Dimension (width, height);
	}
	
	final int ROWHEIGHT = 20;
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		
		// drawString takes the baseline as y, so the first row's baseline is at 20, the second at
		// 40, and so on.
		int y= ROWHEIGHT;
		for (String[] row : rows) {
			int x = 0;
			int i= 0;
			for (String cell : row) {
				// A row must not have more cells than colwidths has entries, or this index runs
				// past the array.
				final int colwidth = colwidths[i];

				// Clipping to the column keeps long text from spilling into the next cell.
				g.setClip(x, 0, colwidth, Integer.MAX_VALUE);
				g.drawString(cell, x, y);
				
				x+=colwidth;
				i++;
			}
			
			y+=ROWHEIGHT;
		}
	}

}
