package org.velrador.vis.visnode;

import static org.lwjgl.opengl.GL11.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.elvator.graph.Node;
import org.lwjgl.util.vector.Vector3f;

/**
 * A lit surface over a grid of heights, x and y being grid indices and z the height (drawn
 * upwards). Subclasses animate it by overriding heightMap(t); by default the heights are the
 * grey values of the image file the node names (0..10), or flat.
 */
public class VisHeightfield extends VisNode {

	/** seconds since creation, passed to heightMap */
	float time;

	/** the map being drawn, used for the normals */
	float[][] map;

	/** heights read from the node's image */
	float[][] still;

	public VisHeightfield(Node node, Vector3f position) {
		super(node, position);
		radius = 100;
	}

	/** heights at time t, indexed [x][y] */
	float[][] heightMap(float t) {
		if(still == null) {
			still = new float[32][32];
			try {
				final BufferedImage img = ImageIO.read(new File(node.text));
				still = new float[img.getWidth()][img.getHeight()];
				for(int x = 0; x < img.getWidth(); x++)
					for(int y = 0; y < img.getHeight(); y++)
						still[x][y] = (img.getRGB(x, y) & 0xff) / 25.5f;
			} catch(Exception e) {
				// no image: stays flat
			}
		}
		return still;
	}

	/** emit one grid vertex with the normal of the current map */
	void vertex(float x, float y, float z) {
		final int i = (int) x, j = (int) y;
		final int w = map.length, h = map[0].length;
		final float dx = map[Math.min(i + 1, w - 1)][j] - map[Math.max(i - 1, 0)][j];
		final float dy = map[i][Math.min(j + 1, h - 1)] - map[i][Math.max(j - 1, 0)];
		glNormal3f(-dx / 2, 1, -dy / 2);
		glVertex3f(x, z, y);
	}

	void renderSelf() {
		time += getRoot().client.dt;
		map = heightMap(time);
		if(map.length < 2 || map[0].length < 2)
			return;

		glPushAttrib(GL_ENABLE_BIT | GL_LIGHTING_BIT);
		glEnable(GL_LIGHTING);
		glEnable(GL_NORMALIZE);
		glEnable(GL_COLOR_MATERIAL);
		glColorMaterial(GL_FRONT_AND_BACK, GL_AMBIENT_AND_DIFFUSE);
		glLightModeli(GL_LIGHT_MODEL_TWO_SIDE, GL_TRUE);
		glDisable(GL_CULL_FACE);
		// vertex colours with alpha 0 leave holes
		glEnable(GL_BLEND);

		// centre the grid on my position; strips wound to face upwards
		glTranslatef(-map.length / 2f, 0, -map[0].length / 2f);
		for(int x = 0; x < map.length - 1; x++) {
			glBegin(GL_TRIANGLE_STRIP);
			for(int y = 0; y < map[0].length; y++) {
				vertex(x + 1, y, map[x + 1][y]);
				vertex(x, y, map[x][y]);
			}
			glEnd();
		}
		glPopAttrib();
	}
}
