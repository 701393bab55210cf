package org.velrador.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.velrador.util.ImageLoader;

public class IconButton extends Component {
	Image image;
	/**
	 * With a null path no image is loaded.
	 */
	public IconButton(String path, String tip) {
		new Tooltip(tip, this);
		
		if (path!=null) {
			image=ImageLoader.getRessourceImage(path); 
		}
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				action();
			};
		});	
		
	}
	
	@Override
	public Dimension getPreferredSize() {
		// The button takes the image's size. Image.getWidth(null) returns -1 while the size is not
		// yet known. Without an image it keeps Component's own size.
		if (image == null)
			return super.getPreferredSize();
		return new Dimension (image.getWidth(null), image.getHeight(null));
	}

	/**
	 * Called on every mouse click. Override it to react.
	 */
	public void action() {
	}
	
	@Override
	public void paint(Graphics g) {
		g.drawImage(image, 0, 0, null);
	}
}
