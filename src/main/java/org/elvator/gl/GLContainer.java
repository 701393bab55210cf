package org.elvator.gl;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * AWT frame that always reports itself as focused and showing.
 */
public class GLContainer extends Frame {

    public Graphics2D gra;

    public GLContainer() {
        this(new GLGraphics());
    }
    
    public GLContainer(Graphics2D g) {
        super("");
        // A mask of -1 sets every bit, enabling all event types even without listeners.
        enableEvents(-1);
        gra = g;
    }

    public boolean isDoubleBuffered() {
        return false;
    }

    public boolean isFocusable() {
        return true;
    }

    public boolean isFocused() {
        return true;
    }
    
    /**
     * Clearing first keeps earlier content from showing under the new paint.
     */
    public void paint(Graphics g) {
    	// make sure we clear the buffers.
    	g.clearRect(0, 0, getWidth(), getHeight());
    	super.paint(g);
    }

    public boolean isShowing() {
        return true;
    }
}
