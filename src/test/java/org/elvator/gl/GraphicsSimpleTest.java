/*
 * Drives GraphicsSimple through a subclass that records, in device coordinates, each shape,
 * string, glyph vector and image reaching the primitives it implements. The tests check that a
 * sub-graphics keeps both translation and clip, and that a Swing button painted through a
 * GLContainer arrives as fills and text.
 */
package org.elvator.gl;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

class GraphicsSimpleTest {

	/** writes down what reaches the subclass, in device space */
	static class Recorder extends GraphicsSimple {
		List<String> calls = new ArrayList<String>();

		Recorder() {
		}

		/**
		 * Copies share one call list, so calls made through a sub-graphics appear in the parent's
		 * record.
		 */
		Recorder(Recorder r) {
			super(r);
			calls = r.calls;
		}

		public void draw(Shape s) {
			// The current transform is applied to the shape, so any translation shows up in the
			// recorded bounds.
			calls.add("draw " + transform.createTransformedShape(s).getBounds());
		}

		public void fill(Shape s) {
			calls.add("fill " + transform.createTransformedShape(s).getBounds());
		}

		public void drawString(String s, float x, float y) {
			calls.add("text " + s);
		}

		public void drawGlyphVector(GlyphVector g, float x, float y) {
			calls.add("glyphs");
		}

		public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
			calls.add("image");
			return true;
		}

		public Graphics create() {
			return new Recorder(this);
		}
	}

	@Test
	void subGraphicsKeepsTransformAndClip() {
		Recorder g = new Recorder();
		g.translate(100, 0);
		// The translation by 100,0 plus the offset 10,20 puts the sub-graphics origin at 110,20 in
		// device space, and its clip is 5 by 5.
		Graphics sub = g.create(10, 20, 5, 5);
		sub.drawLine(0, 0, 3, 0);
		// clearRect is expected to reach the recorder as a fill.
		sub.clearRect(0, 0, 5, 5);
		assertEquals("draw " + new Rectangle(110, 20, 3, 0), g.calls.get(0));
		assertEquals("fill " + new Rectangle(110, 20, 5, 5), g.calls.get(1));
		assertEquals(new Rectangle(0, 0, 5, 5), sub.getClipBounds());
		// unclipped is a big part of the plane, so SVG Salamander finds its shapes inside
		assertTrue(g.getClipBounds().contains(new Rectangle(-1000, -1000, 5000, 5000)));
	}

	@Test
	void swingPanelPaintsThroughIt() {
		Recorder g = new Recorder();
		GLContainer c = new GLContainer(g);
		c.setLayout(new FlowLayout());
		c.add(new JButton("HALLO"));
		c.pack();
		c.paint(c.gra);
		c.dispose();
		// The first recorded call should fill the whole container, and somewhere after it the
		// button's label should reach drawString.
		assertTrue(g.calls.get(0).startsWith("fill " + new Rectangle(0, 0, c.getWidth(), c.getHeight())), g.calls.get(0));
		assertTrue(g.calls.contains("text HALLO"), g.calls.toString());
	}
}
