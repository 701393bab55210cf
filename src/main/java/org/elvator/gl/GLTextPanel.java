package org.elvator.gl;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.velrador.vis.Prefs;
import org.lwjgl.opengl.GL11;

/**
 * Text in the default GLFont, laid out in lines of height 1 within the box 0..w, 0..h,
 * first line on top. Glyph widths are those of GLFont, whose glyphs are twice as high
 * as here, so callers scale y by twice the x scale for upright letters.
 */
public class GLTextPanel {

	/** size of the text box */
	public float w, h;

	List<String> lines = new ArrayList<String>();

	// glyph widths per font name, measured as GLFont measures them, without needing GL
	static HashMap<String, float[]> widths = new HashMap<String, float[]>();

	/**
	 * @param text the text, '\n' breaks lines
	 * @param maxWidth wrap words at this width, 0 for no wrapping
	 * @param maxHeight show at most this many lines, 0 for all
	 */
	public GLTextPanel(String text, float maxWidth, float maxHeight) {
		float[] cw = charWidths(Prefs.current.font);
		for (String para : String.valueOf(text).split("\n", -1)) {
			String line = "";
			for (String word : para.split("(?<= )")) {
				if (maxWidth > 0 && line.length() > 0 && length(line + word.trim(), cw) > maxWidth) {
					lines.add(line);
					line = "";
				}
				line += word;
			}
			lines.add(line);
		}
		if (maxHeight > 0)
			while (lines.size() > Math.max(1, (int) maxHeight)) lines.remove(lines.size() - 1);
		for (String line : lines)
			w = Math.max(w, length(line, cw));
		h = lines.size();
	}

	static float length(String s, float[] cw) {
		float x = 0;
		for (char c : s.toCharArray())
			if (c <= 255) x += cw[c];
		return x;
	}

	static synchronized float[] charWidths(String fontName) {
		float[] cw = widths.get(fontName);
		if (cw != null) return cw;
		// same steps as GLFont.buildBitmap
		int res = GLFont.resolution;
		Graphics2D g = (Graphics2D) new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR).getGraphics();
		Font font = new Font(fontName, Font.BOLD, res).deriveFont((float) res);
		g.setFont(font);
		FontMetrics m = g.getFontMetrics();
		int desired = 16*Math.max(m.stringWidth("W"), m.getHeight());
		font = font.deriveFont((float) (int) (res*res*16/(float) desired));
		g.setFont(font);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		m = g.getFontMetrics();
		cw = new float[256];
		for (int i = 0; i < 256; i++)
			cw[i] = m.charWidth((char) i)*2/(float) res;
		widths.put(fontName, cw);
		return cw;
	}

	/** Draws the text in the current colour. */
	public void render() {
		GLFont font = GLFont.getDefault();
		font.render();
		for (int i = 0; i < lines.size(); i++) {
			GL11.glPushMatrix();
			GL11.glTranslatef(0, h - i - .5f, 0);
			GL11.glScalef(1, .5f, 1);
			font.print(lines.get(i));
			GL11.glPopMatrix();
		}
		GL11.glDisable(GL11.GL_TEXTURE_2D);
	}
}
