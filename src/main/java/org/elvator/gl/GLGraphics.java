package org.elvator.gl;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.ImageObserver;
import java.util.HashMap;

import org.velrador.vis.Prefs;
import org.lwjgl.opengl.GL11;

/**
 * an OpenGL based implementation of java.awt.Graphics.
 * 
 * @see java.awt.Graphics
 * 
 */
public class GLGraphics extends GraphicsSimple {

    /**
     * Shared by every instance and copy: one GLFont is built per distinct Font on first use and
     * kept for the life of the program.
     */
    static HashMap<Font, GLFont> fonts = new HashMap<Font, GLFont>();

    @Override
    public void draw(Shape s) {

        // draw a shape using GL_LINES.

        GL11.glColor3f(color.getRed() / 256f, color.getGreen() / 256f,
                color.getBlue() / 256f);

        GL11.glBegin(GL11.GL_LINES);

        float[] coords = null, start = null;
        // The 0.5 flatness flattens curves into straight segments, and passing the transform
        // yields device coordinates directly.
        PathIterator pi = s.getPathIterator(transform, .5);
        while (!pi.isDone()) {

            // A fresh array each pass is required, because lastCoords keeps the previous point;
            // reusing one array would make both vertices the same.
            float[] lastCoords = coords;
            coords = new float[2];
            int segment = pi.currentSegment(coords);

            // A CLOSE carries no point of its own: it leads back to the subpath's start.
            if (segment == PathIterator.SEG_MOVETO)
                start = coords;
            else if (segment == PathIterator.SEG_CLOSE)
                coords = start;

            // LINETO and CLOSE join to the previous point, so a MOVETO starts a new subpath
            // without drawing a connecting line.
            if (lastCoords != null && segment != PathIterator.SEG_MOVETO) {
                // draw a line for each path segment.
                GL11.glVertex2f(lastCoords[0], -lastCoords[1]);
                GL11.glVertex2f(coords[0], -coords[1]);
            }

            pi.next();
        }

        GL11.glEnd();

    }

    @Override
    public void drawGlyphVector(GlyphVector glyph, float x, float y) {
    }

    @Override
    public void drawString(String s, float x, float y) {
        // draw a string using a GLFont, which uses texture based truetype rendering.

        GLFont fnt = fonts.get(font);
        if (fnt == null) {
            fnt = new GLFont(font);
            fonts.put(font, fnt);
        }

        GL11.glColor3f(color.getRed() / 256f, color.getGreen() / 256f,
                color.getBlue() / 256f);

        GL11.glPushMatrix();

        // Half the font size, e.g. 6 for a 12 point font, is used both as the vertical baseline
        // shift and as the glyph scale.
        float emTranslate = font.getSize2D() / 2.0f;

        // move to desired coordinate;
        // apply em translation, gl glyph origin is in lower left corner, java's upper left;

        GL11.glTranslated(x + transform.getTranslateX(),
                -(y + transform.getTranslateY() - emTranslate), 0.0);
        GlyphVector fontGlyphs = font.createGlyphVector(getFontRenderContext(), s);

        fnt.render();

        for (int i = 0; i < fontGlyphs.getNumGlyphs(); i++) {
            // Each glyph gets its own push and pop so its translate and scale don't pile onto the
            // next glyph.
            GL11.glPushMatrix();

            Point2D position = fontGlyphs.getGlyphPosition(i);

            // place each glyph at its laid out position

            GL11.glTranslatef((float) (position.getX()),
                    (float) (position.getY()), 0.0f);

            GL11.glScaled(emTranslate * transform.getScaleX(),
                    emTranslate * transform.getScaleY(), 1.0f);

            // Maps the glyph back to its source character and prints that one character.
            fnt.print("" + s.charAt(fontGlyphs.getGlyphCharIndex(i)));
            GL11.glPopMatrix();
        }
        // Texturing is switched off so untextured drawing afterwards is not tinted by the font
        // texture.
        GL11.glDisable(GL11.GL_TEXTURE_2D);

        // restore previous matrix, since we also messed with the modeview translation
        // which application might later assume some other value.

        GL11.glPopMatrix();
    }

    @Override
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {

        System.out.println("img");
        GL11.glPushMatrix();
        Texture texture = new Texture(img);
        texture.render();

        GL11.glTranslated(transform.getTranslateX(), -transform.getTranslateY(), 0.0f);

        GL11.glTranslated(xform.getTranslateX(), -xform.getTranslateY(), 0.0f);
        // Alpha is -z/20 clamped to [0,1], e.g. z = -10 gives 0.5, and any z >= 0 gives 0.
        GL11.glColor4f(1, 1, 1, Math.max(Math.min(-GLUtil.getPosition().z / 20.0f, 1.0f), 0.0f));

        GLPrimitives.renderQuad(0, 0, 10, 10, texture.imagewidth,
                texture.imageheight);

        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glPopMatrix();

        return true;
    }

    @Override
    public void fill(Shape s) {
        // In debug mode shapes are outlined only.
        if (Prefs.current.debug) {
            draw(s);
            return;
        }
        GL11.glColor3f(color.getRed() / 256f, color.getGreen() / 256f,
                color.getBlue() / 256f);

        // GL_POLYGON takes every flattened point as a vertex, so only convex shapes fill
        // correctly.
        GL11.glBegin(GL11.GL_POLYGON);

        PathIterator pi = s.getPathIterator(transform, .5);
        float[] coords = new float[2];
        while (!pi.isDone()) {
            pi.currentSegment(coords);
            GL11.glVertex2f(coords[0], -coords[1]);
            pi.next();
        }

        GL11.glEnd();

        // This translation is never popped, so each fill moves later drawing 0.1 further along z.
        GL11.glTranslatef(0f, 0f, .1f);
    }

    public GLGraphics(GLGraphics g) {
        super(g);
    }

    public GLGraphics() {
        super();
    }

    @Override
    public Graphics create() {
        return new GLGraphics(this);
    }

}
