package org.velrador.util;

import java.awt.Color;
import java.io.File;

import org.lwjgl.util.vector.Vector4f;

/**
 * File name helpers.
 */
public class FileUtils {

	/**
	 * First name of the row "melfa.vs", "melfa1.vs", "melfa2.vs", ... that no file holds yet, so
	 * a save never overwrites. Missing parent directories are created.
	 */
	public static File getNextFreeFile(String name) {
		File f = new File(name);
		File dir = f.getAbsoluteFile().getParentFile();
		if(dir != null)
			dir.mkdirs();

		// the number goes before the extension of the file name, not of a directory
		String fname = f.getName();
		int dot = fname.lastIndexOf('.');
		String base = dot > 0 ? fname.substring(0, dot) : fname;
		String ext = dot > 0 ? fname.substring(dot) : "";

		for(int i = 1; f.exists(); i++)
			f = new File(f.getParentFile(), base + i + ext);
		return f;
	}

	/**
	 * Lower case extension of a path, "" if it has none: "a/B.PNG" gives "png".
	 */
	public static String extension(String path) {
		String fname = new File(path).getName();
		int dot = fname.lastIndexOf('.');
		return dot > 0 ? fname.substring(dot + 1).toLowerCase() : "";
	}

	/**
	 * Colour of a file's type: each extension gets its own hue, files without one are grey.
	 */
	public static Vector4f fileTypeColor(String path) {
		String ext = extension(path);
		if(ext.length() == 0)
			return new Vector4f(0.6f, 0.6f, 0.6f, 0.7f);

		// the mixed hash spreads even similar extensions over the colour circle, the same
		// extension always lands on the same hue
		int hash = ext.hashCode();
		hash ^= hash >>> 16;
		hash *= 0x85ebca6b;
		hash ^= hash >>> 13;
		hash *= 0xc2b2ae35;
		hash ^= hash >>> 16;
		float hue = (hash >>> 8) / (float) (1 << 24);
		Color c = new Color(Color.HSBtoRGB(hue, 0.7f, 1));
		return new Vector4f(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f, 0.7f);
	}
}
