/*
 * Static AWT helpers. blackify recolours a component tree, scaleImage resizes an image by bilinear
 * drawing, and screenshot captures a component's bounds to a PNG in the preferences' screenshot
 * directory. If uploading is enabled, screenshot also posts a downscaled JPEG through HTTPPoster.
 */
package org.velrador.ui;

import java.awt.AWTException;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.TextField;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.velrador.util.HTTPPoster;
import org.velrador.vis.Prefs;

public class UIUtils {

	public static void blackify(Component c) {
		// On Mac OS X text fields and buttons become black on white; every other case becomes
		// white on black. Only children present at call time are recoloured, so callers run this
		// after adding components.
		if (System.getProperty("os.name").equals("Mac OS X") && (c instanceof TextField || c instanceof Button )) {
			c.setForeground(Color.BLACK);
			c.setBackground(Color.WHITE);
		} else {
			c.setForeground(Color.WHITE);
			c.setBackground(Color.BLACK);
		}

		if (c instanceof Container) {
			for (Component c1 : ((Container)c).getComponents()) {
				blackify(c1);
			}
		}
	}
	
	public static BufferedImage scaleImage(BufferedImage img, int w, int h) {
		// TYPE_INT_RGB has no alpha channel, so transparent source pixels come out black.
		BufferedImage scalimg = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D gr = scalimg.createGraphics();
		gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		gr.drawImage(img, 0, 0, w, h, null);
		return scalimg;
	}
	
	public static void screenshot(Component c) {
		// getBounds is in the parent's coordinates, which for a top-level window is its screen
		// position.
		Rectangle rect = c.getBounds();
		BufferedImage img = null;
		try {
			Robot r = new Robot();
			long now = System.currentTimeMillis();
			
			// Named by current milliseconds, giving shot<millis>.png; a PNG write failure is
			// rethrown unchecked.
			String filename = Prefs.current.screenshotdir+File.separator+"shot"+now+".png";
			img = r.createScreenCapture(rect);
			try {
				ImageIO.write(img, "png", new File (filename));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			System.out.println("Saved screen shot "+filename);
			
			if (Prefs.current.screenshotupload) {

				int w= img.getWidth();
				int h= img.getHeight();
				// Fits within 800x625 keeping the aspect ratio: 1920x1200 becomes 800x500, while
				// 1000x1000 becomes 800x800 and then 625x625.
				if (w>800) {
					h= (int) (800f/w*h);
					w=800;
				}
				if (h>625) {
					w= (int) (625f/h*w);
					h=625;
				}
				
				BufferedImage scalimg = scaleImage(img, w, h);
				try {
					System.out.print("uploading "+now+".jpg...");
					HTTPPoster poster = new HTTPPoster(new URL(Prefs.current.baseURL+"upload.php"), "bild", now+".jpg");
		
					ImageIO.write(scalimg, "jpg", poster.getStream());
					poster.close();
					System.out.println("OK.");
				} catch (IOException e) {
					// Upload failures are only printed; the PNG is already on disk.
					System.out.println("Failed: "+e);
				}
			}
		} catch (AWTException e1) {
			// A failure to create the Robot is rethrown unchecked, so nothing is captured or
			// saved.
			throw new RuntimeException (e1);
		}
	}
}
