/*
 * Keeps the drawing state of a Graphics2D and turns every drawing call into one of a few calls the
 * subclass implements. Integer shape calls build java.awt.geom shapes in user space and pass them
 * to draw or fill. Character iterators become plain strings. Image calls fold position, size and
 * source cut into one AffineTransform. The transform is kept by value, with copies on get and set.
 * The clip is stored already mapped through the transform of the moment it was set, so later
 * transform changes leave it in place on the device.
 */
package org.elvator.gl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.AlphaComposite;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A Graphics2D that only keeps state (colour, font, transform, stroke, clip, hints) and turns
 * every drawing call into one of the few a subclass implements: draw(Shape), fill(Shape),
 * drawString(String, float, float), drawGlyphVector and drawImage(Image, AffineTransform,
 * ImageObserver). The clip is kept, in device space, for Swing's and SVG Salamander's sake;
 * subclasses may ignore it.
 */
public abstract class GraphicsSimple extends Graphics2D {

	/**
	 * color and paint start as the same object; setColor keeps them equal, while setPaint with a
	 * non-Color changes only paint.
	 */
	protected Color color = Color.white;
	protected Color background = Color.black;
	protected Paint paint = color;
	protected Font font = new Font(Font.DIALOG, Font.PLAIN, 12);
	/**
	 * User space to device space; clip, getClip and hit all go through it.
	 */
	protected AffineTransform transform = new AffineTransform();
	protected Stroke stroke = new BasicStroke();
	protected Composite composite = AlphaComposite.SrcOver;
	/**
	 * Starts empty, so getFontRenderContext reports no antialiasing and no fractional metrics
	 * until a hint turns them on.
	 */
	protected RenderingHints hints = new RenderingHints(null);

	/**
	 * The device is GL's unbounded plane; unclipped means clipped to this big part of it, as
	 * some (SVG Salamander) draw nothing outside getClipBounds(Rectangle), which an unset clip
	 * leaves empty.
	 */
	static final Rectangle DEVICE = new Rectangle(-(1 << 20), -(1 << 20), 1 << 21, 1 << 21);

	/** clip in device space */
	protected Shape clip = DEVICE;
	/** XOR colour, null in paint mode */
	protected Color xorColor;

	/** only used to measure fonts */
	static final Graphics2D scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

	/**
	 * White on black, Dialog 12, identity transform and the DEVICE clip.
	 */
	public GraphicsSimple() {
	}

	/** a copy of g's state, for create() */
	public GraphicsSimple(GraphicsSimple g) {
		// Only transform and hints are copied, so translating or hinting one Graphics leaves the
		// other unchanged; sharing clip is harmless because clip() and setClip() always assign a
		// new shape and never change the old one.
		color = g.color;
		background = g.background;
		paint = g.paint;
		font = g.font;
		transform = new AffineTransform(g.transform);
		stroke = g.stroke;
		composite = g.composite;
		hints = (RenderingHints) g.hints.clone();
		clip = g.clip;
		xorColor = g.xorColor;
	}

	// ---- state ----

	public Color getColor() {
		return color;
	}

	/**
	 * Assigning paint as well makes getPaint return the new colour.
	 */
	public void setColor(Color c) {
		// null is ignored, as java.awt.Graphics says
		if(c != null)
			paint = color = c;
	}

	public Paint getPaint() {
		return paint;
	}

	/**
	 * After setPaint(GradientPaint), getPaint returns the gradient while getColor still returns
	 * the last plain colour.
	 */
	public void setPaint(Paint p) {
		// only plain colours reach the subclass
		if(p instanceof Color)
			setColor((Color) p);
		else if(p != null)
			paint = p;
	}

	public Color getBackground() {
		return background;
	}

	public void setBackground(Color c) {
		background = c;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font f) {
		if(f != null)
			font = f;
	}

	/**
	 * Measured on the 1x1 scratch image, independent of this object's transform and hints.
	 */
	public FontMetrics getFontMetrics(Font f) {
		return scratch.getFontMetrics(f);
	}

	/**
	 * A hint counts only when it is exactly ON; DEFAULT or unset gives false.
	 */
	public FontRenderContext getFontRenderContext() {
		// glyphs are laid out untransformed, the subclass applies transform itself
		return new FontRenderContext(null,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON.equals(hints.get(RenderingHints.KEY_TEXT_ANTIALIASING)),
				RenderingHints.VALUE_FRACTIONALMETRICS_ON.equals(hints.get(RenderingHints.KEY_FRACTIONALMETRICS)));
	}

	public Stroke getStroke() {
		return stroke;
	}

	public void setStroke(Stroke s) {
		stroke = s;
	}

	public Composite getComposite() {
		return composite;
	}

	public void setComposite(Composite c) {
		composite = c;
	}

	public void setPaintMode() {
		xorColor = null;
	}

	public void setXORMode(Color c) {
		xorColor = c;
	}

	public Object getRenderingHint(RenderingHints.Key key) {
		return hints.get(key);
	}

	public void setRenderingHint(RenderingHints.Key key, Object value) {
		hints.put(key, value);
	}

	/**
	 * A clone, so callers changing the returned map don't change these hints.
	 */
	public RenderingHints getRenderingHints() {
		return (RenderingHints) hints.clone();
	}

	/**
	 * Replaces all hints, whereas addRenderingHints below merges into them.
	 */
	public void setRenderingHints(Map<?, ?> h) {
		hints.clear();
		hints.putAll(h);
	}

	public void addRenderingHints(Map<?, ?> h) {
		hints.putAll(h);
	}

	/**
	 * In a headless environment there is no screen device to ask.
	 */
	public GraphicsConfiguration getDeviceConfiguration() {
		if(GraphicsEnvironment.isHeadless())
			return null;
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
	}

	public void dispose() {
		// holds no resources, only state: nothing to free
	}

	// ---- transform ----

	public AffineTransform getTransform() {
		// A copy, so a caller changing it doesn't move later drawing; setTransform copies for the
		// same reason.
		return new AffineTransform(transform);
	}

	public void setTransform(AffineTransform t) {
		transform = new AffineTransform(t);
	}

	/**
	 * Concatenating applies t to user coordinates before the existing transform, so t works in the
	 * current user space.
	 */
	public void transform(AffineTransform t) {
		transform.concatenate(t);
	}

	public void translate(int x, int y) {
		transform.translate(x, y);
	}

	public void translate(double x, double y) {
		transform.translate(x, y);
	}

	public void rotate(double theta) {
		transform.rotate(theta);
	}

	public void rotate(double theta, double x, double y) {
		transform.rotate(theta, x, y);
	}

	public void scale(double sx, double sy) {
		transform.scale(sx, sy);
	}

	public void shear(double shx, double shy) {
		transform.shear(shx, shy);
	}

	// ---- clip ----

	/** shape from device to user space */
	Shape toUser(Shape s) {
		// The device-space clip is mapped back through the inverse; a singular transform, such as
		// a scale of 0, gives an empty rectangle, so getClipBounds is then empty.
		try {
			return transform.createInverse().createTransformedShape(s);
		} catch (NoninvertibleTransformException e) {
			return new Rectangle();
		}
	}

	/**
	 * Example: setClip(0,0,10,10) under identity, then translate(5,5): getClip returns the
	 * rectangle at -5,-5, because the stored device rectangle stayed put.
	 */
	public Shape getClip() {
		return toUser(clip);
	}

	public Rectangle getClipBounds() {
		return toUser(clip).getBounds();
	}

	public void setClip(Shape s) {
		clip = s == null ? DEVICE : transform.createTransformedShape(s);
	}

	public void setClip(int x, int y, int w, int h) {
		setClip(new Rectangle(x, y, w, h));
	}

	public void clip(Shape s) {
		// A null shape clears the clip rather than intersecting.
		if(s == null) {
			clip = DEVICE;
			return;
		}
		// Area intersection handles any shapes, not just rectangles, and the result is a fresh
		// object.
		Area a = new Area(clip);
		a.intersect(new Area(transform.createTransformedShape(s)));
		clip = a;
	}

	public void clipRect(int x, int y, int w, int h) {
		clip(new Rectangle(x, y, w, h));
	}

	/**
	 * rect is in device space, so the shape is transformed to meet it; with onStroke the outline
	 * is first widened by the current stroke.
	 */
	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		if(onStroke)
			s = stroke.createStrokedShape(s);
		return transform.createTransformedShape(s).intersects(rect);
	}

	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		// Drawing goes to the subclass and nothing is kept to copy from.
		throw new UnsupportedOperationException("copyArea: what was drawn can't be read back");
	}

	// ---- shapes, handed to draw/fill ----

	public void drawLine(int x1, int y1, int x2, int y2) {
		draw(new Line2D.Float(x1, y1, x2, y2));
	}

	public void fillRect(int x, int y, int width, int height) {
		fill(new Rectangle(x, y, width, height));
	}

	/**
	 * Fills with the background colour, then restores the drawing colour; paint becomes that
	 * colour too.
	 */
	public void clearRect(int x, int y, int width, int height) {
		Color c = color;
		setColor(background);
		fillRect(x, y, width, height);
		setColor(c);
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	public void drawOval(int x, int y, int width, int height) {
		draw(new Ellipse2D.Float(x, y, width, height));
	}

	public void fillOval(int x, int y, int width, int height) {
		fill(new Ellipse2D.Float(x, y, width, height));
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		// OPEN draws just the curve, while fillArc below uses PIE so the filled area closes
		// through the centre.
		draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
	}

	/**
	 * Fewer than one point draws nothing; a single point gives a path with only a moveTo.
	 */
	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		if(nPoints < 1)
			return;
		Path2D p = new Path2D.Float();
		p.moveTo(xPoints[0], yPoints[0]);
		for(int i = 1; i < nPoints; i++)
			p.lineTo(xPoints[i], yPoints[i]);
		draw(p);
	}

	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		draw(new Polygon(xPoints, yPoints, nPoints));
	}

	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		fill(new Polygon(xPoints, yPoints, nPoints));
	}

	// ---- text ----

	public void drawString(String str, int x, int y) {
		drawString(str, (float) x, (float) y);
	}

	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		drawString(iterator, (float) x, (float) y);
	}

	/**
	 * An empty iterator still leads to drawString with an empty string.
	 */
	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		// attributes are dropped, the characters drawn in the current font
		StringBuilder b = new StringBuilder();
		for(char c = iterator.first(); c != AttributedCharacterIterator.DONE; c = iterator.next())
			b.append(c);
		drawString(b.toString(), x, y);
	}

	// ---- images, handed to drawImage(Image, AffineTransform, ImageObserver) ----

	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		// The position becomes a pure translation of the image's own pixel size.
		return drawImage(img, AffineTransform.getTranslateInstance(x, y), observer);
	}

	/**
	 * The background colour is dropped, so transparent pixels stay transparent.
	 */
	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
		return drawImage(img, x, y, observer);
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		// Example: a 100x50 image drawn at width 200, height 25 gets scale 2 by 0.5 after the move
		// to x,y.
		int iw = img.getWidth(observer), ih = img.getHeight(observer);
		// size not known yet: nothing drawn, as Graphics does for images still loading
		if(iw <= 0 || ih <= 0)
			return false;
		AffineTransform t = AffineTransform.getTranslateInstance(x, y);
		t.scale((double) width / iw, (double) height / ih);
		return drawImage(img, t, observer);
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
		return drawImage(img, x, y, width, height, observer);
	}

	/**
	 * If the source rectangle is empty or the image is not a BufferedImage, the whole image fills
	 * the destination; dx2 below dx1 gives a negative width, hence a negative scale that mirrors
	 * it.
	 */
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		// the source rectangle is cut out where the image allows it
		if(img instanceof BufferedImage && sx2 > sx1 && sy2 > sy1)
			img = ((BufferedImage) img).getSubimage(sx1, sy1, sx2 - sx1, sy2 - sy1);
		return drawImage(img, dx1, dy1, dx2 - dx1, dy2 - dy1, observer);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
		return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
	}

	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		// The op filters into a new image, since no destination is given; without an op the image
		// is drawn as it is.
		drawImage(op == null ? img : op.filter(img, null), x, y, null);
	}

	/**
	 * A RenderedImage that isn't a BufferedImage is copied pixel by pixel into one with the same
	 * colour model, so drawImage only meets BufferedImages here.
	 */
	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		BufferedImage b;
		if(img instanceof BufferedImage) {
			b = (BufferedImage) img;
		} else {
			ColorModel cm = img.getColorModel();
			b = new BufferedImage(cm, img.copyData(null), cm.isAlphaPremultiplied(), null);
		}
		drawImage(b, xform, null);
	}

	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		// The image's default rendering is drawn with xform, like any RenderedImage.
		drawRenderedImage(img.createDefaultRendering(), xform);
	}
}
