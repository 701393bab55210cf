package org.elvator.gl;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.velrador.vis.Prefs;
import org.lwjgl.opengl.GL11;

/**
 * Draws characters 0..255 from a 16x16 grid texture, one display list per glyph, one unit of
 * height per half glyph.
 */
public class GLFont {

	private static GLFont def;

	String fontName;

	final int GRID = 16; // fixed number of tiles per row and column in texture grid
	final int NUM_LETTERS = GRID*GRID; // number of used glyphs in the font
	
	static int	resolution	= 64;

	int displayList;
	float charwidth[] = new float[256];
	
	Texture texture;

	static final Color OPAQUE_WHITE =  Color.WHITE;
	static final Color TRANSPARENT_WHITE =  new Color(1,1,1,0);

	public static GLFont getDefault() {
		// The default is rebuilt whenever Prefs.current.font is not the same String object as the
		// cached name.
		if (def == null || def.fontName != Prefs.current.font)
			def =  new GLFont(
					new Font(Prefs.current.font, Font.BOLD,
							resolution
					));
		return def;
	}
	
	public void render() {
		texture.render();
	}

    public void print(String text) {
        float x = 0;
        if(text!=null)
            for (int n = 0; n < text.length(); ++n){
                char c = text.charAt(n);
                // Characters above 255 have no glyph and are skipped without advancing.
                if (c <= 255) {
                    if (c == '\n') {
                        // Moves back to the line start and one line height of 2 in y; the newline
                        // glyph itself is still drawn and advances x.
                        GL11.glTranslatef(-x, 2, 0);
                        x = 0;
                    }
                    
                    // draw character c
                    GL11.glCallList(displayList + c);
                    
                    // advance translation by character width
                    GL11.glTranslatef(charwidth[c], 0, 0);
                    x += charwidth[c];
                }
            }
    }

	/** set up the font
	 * 
	 * @param f font to render the 16*16 letter grid from.
	 */
	public GLFont(Font f) {

		fontName = f.getName();
		
		texture=new Texture(buildBitmap(f));
		
		displayList=buildChars();
	}
	
	/* 
	 * create a bitmap image from the font, containing a grid of letters.
	 * Calculates suitable font scaling to fill the grid best.
	 */
	BufferedImage buildBitmap(Font f) {
		// 16 tiles of 64 pixels give a 1024x1024 image.
		int size = GRID*resolution;
		// create image
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_4BYTE_ABGR);
		
		// setup graphics context
		Graphics2D canvas = (Graphics2D) img.getGraphics();

		// get font size needed to fill complete squares
		Font font = f.deriveFont((float) resolution);
		
		canvas.setFont(font);
		FontMetrics metrics = canvas.getFontMetrics();
		int desiredResolution = GRID*Math.max(metrics.stringWidth("W"), metrics.getHeight());
	
		// scale up font to fill whole bitmap.
		font = font.deriveFont((float) (int)(resolution*resolution*GRID / (float)desiredResolution));
		
		canvas.setFont(font);
		metrics = canvas.getFontMetrics();
		desiredResolution = GRID*Math.max(metrics.stringWidth("W"), metrics.getHeight());
		
        // clear image
		canvas.setColor(TRANSPARENT_WHITE);
		canvas.fillRect(0, 0, size, size);

		canvas.setColor(OPAQUE_WHITE);
		canvas.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		metrics = canvas.getFontMetrics();

		for (int i = 0; i < NUM_LETTERS; i++) {
			int x = i % GRID;
			int y = i / GRID;
	
			String s = String.valueOf((char) i);
			// Widths are in quad units where a full 64-pixel tile is 2 units, matching quad height
			// -1..1; a 32-pixel glyph gives 1.0.
			charwidth[i] = metrics.charWidth( (char)i)*2/(float)resolution;
			
			canvas.drawString(s, x * resolution+1, y * resolution + metrics.getAscent());
		}	

		return img;
	}
	
	/*
	 * generate display list for all glyphs in the grid
	 */
	int buildChars() {
		// The list for character c is base + c, as print() relies on.
		int base = GL11.glGenLists(NUM_LETTERS);
		// walk over texture and generate quad for each char
		float du = 1/(float)GRID, dv = 1/(float)GRID;
		
		for (int i = 0; i < NUM_LETTERS; i++) {
			float u = (i % GRID) / (float) GRID;
			float v = (i / GRID) / (float) GRID;
			
			GL11.glNewList(base + i, GL11.GL_COMPILE);
			{
				GL11.glBegin(GL11.GL_QUADS);
					GL11.glTexCoord2f(u, v);
					GL11.glVertex3f(0, 1, 0);
					
					// A width of 2 spans the whole tile, so the u extent is du*charwidth/2.
					GL11.glTexCoord2f(u + du*charwidth[i]/2, v);
					GL11.glVertex3f(charwidth[i], 1, 0);
					
					GL11.glTexCoord2f(u + du*charwidth[i]/2, v + dv);
					GL11.glVertex3f(charwidth[i], -1, 0);
					
					GL11.glTexCoord2f(u, v + dv);
					GL11.glVertex3f(0, -1, 0);
					
				GL11.glEnd();
			}
			GL11.glEndList();
		}
		
		return base;
	}

	public float getLineLength(String text) {
	    float x=0;
        for (int n = 0; n < text.length(); ++n){
            char c = text.charAt(n);
            if (c <= 255) 
                x += charwidth[c];
        }
        return x;
	}
	
	public void finalize() throws Throwable {
		GL11.glDeleteLists(displayList, NUM_LETTERS);
        super.finalize();
	}    
}
