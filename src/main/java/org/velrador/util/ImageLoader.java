package org.velrador.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Loads images shipped with the program (icons).
 */
public class ImageLoader {

	/**
	 * Reads an image from a path relative to the working directory. Gives null, after a message,
	 * when it holds no readable image.
	 */
	public static BufferedImage getRessourceImage(String path) {
		try {
			File f = new File(path);
			if(f.isFile())
				return ImageIO.read(f);
		} catch (IOException e) {
			System.out.println("ImageLoader: " + path + ": " + e);
			return null;
		}
		System.out.println("ImageLoader: " + path + " not found.");
		return null;
	}
}
