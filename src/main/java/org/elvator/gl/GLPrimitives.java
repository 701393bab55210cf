package org.elvator.gl;

import static org.lwjgl.opengl.GL11.*;

import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.GLContext;
import org.lwjgl.util.glu.Cylinder;
import org.lwjgl.util.glu.Sphere;
import org.lwjgl.util.vector.Vector3f;

/**
 * Immediate mode shapes, all centred on the local origin unless told otherwise.
 * Textured shapes run v from 0 at the top edge, as Texture stores the image's top row first.
 */
public class GLPrimitives {

	// unit sphere display list, and the context it belongs to
	static int sphereList;
	static ContextCapabilities sphereContext;

	public static void renderSphere(float r) {
		if (sphereContext != GLContext.getCapabilities()) {
			sphereContext = GLContext.getCapabilities();
			sphereList = glGenLists(1);
			glNewList(sphereList, GL_COMPILE);
			Sphere s = new Sphere();
			s.setTextureFlag(true);
			s.draw(1, 24, 16);
			glEndList();
		}
		glPushMatrix();
		glScalef(r, r, r);
		glCallList(sphereList);
		glPopMatrix();
	}

	/** Cone along +z, base radius r at z=0, tip at z=h. */
	public static void renderCone(float r, float h) {
		new Cylinder().draw(r, 0, h, 16, 1);
	}

	// corners and faces of the unit box -.5 .. .5
	static final float[][] NORMALS = { {0,0,1}, {0,0,-1}, {1,0,0}, {-1,0,0}, {0,1,0}, {0,-1,0} };
	// per face: four corners as sign triples, counter-clockwise seen from outside, starting bottom left
	static final int[][][] FACES = {
		{ {-1,-1,1}, {1,-1,1}, {1,1,1}, {-1,1,1} },
		{ {1,-1,-1}, {-1,-1,-1}, {-1,1,-1}, {1,1,-1} },
		{ {1,-1,1}, {1,-1,-1}, {1,1,-1}, {1,1,1} },
		{ {-1,-1,-1}, {-1,-1,1}, {-1,1,1}, {-1,1,-1} },
		{ {-1,1,1}, {1,1,1}, {1,1,-1}, {-1,1,-1} },
		{ {-1,-1,-1}, {1,-1,-1}, {1,-1,1}, {-1,-1,1} } };
	static final float[][] TEX = { {0,1}, {1,1}, {1,0}, {0,0} };
	// light share of each face for renderShadedBox: front, back, right, left, top, bottom
	static final float[] SHADE = { 1, .6f, .8f, .7f, .9f, .5f };

	static void box(float w, float h, float l, float[] rgb) {
		glBegin(GL_QUADS);
		for (int f = 0; f < 6; f++) {
			if (rgb != null)
				glColor3f(rgb[0]*SHADE[f], rgb[1]*SHADE[f], rgb[2]*SHADE[f]);
			glNormal3f(NORMALS[f][0], NORMALS[f][1], NORMALS[f][2]);
			for (int c = 0; c < 4; c++) {
				int[] s = FACES[f][c];
				glTexCoord2f(TEX[c][0], TEX[c][1]);
				glVertex3f(s[0]*w/2, s[1]*h/2, s[2]*l/2);
			}
		}
		glEnd();
	}

	/** Box of width w (x), height h (y) and length l (z), in the current colour. */
	public static void renderBox(float w, float h, float l) {
		box(w, h, l, null);
	}

	/** Box whose faces are tinted from colour r,g,b by a fixed light share each, without GL lighting. */
	public static void renderShadedBox(float w, float h, float l, float r, float g, float b) {
		box(w, h, l, new float[] { r, g, b });
	}

	/** The twelve edges of a box. */
	public static void renderBoxFrame(float w, float h, float l) {
		float x = w/2, y = h/2, z = l/2;
		glBegin(GL_LINES);
		for (int i = 0; i < 4; i++) {
			float a = (i & 1) == 0 ? -1 : 1, b = (i & 2) == 0 ? -1 : 1;
			glVertex3f(-x, a*y, b*z); glVertex3f(x, a*y, b*z);
			glVertex3f(a*x, -y, b*z); glVertex3f(a*x, y, b*z);
			glVertex3f(a*x, b*y, -z); glVertex3f(a*x, b*y, z);
		}
		glEnd();
	}

	/** Quad from corner x1,y1 (bottom left) to x2,y2 (top right), texture 0..1. */
	public static void renderQuad(float x1, float y1, float x2, float y2) {
		renderQuad(x1, y1, x2, y2, 1, 1);
	}

	/** Quad with texture coordinates 0..texw and 0..texh, e.g. Texture.imagewidth/imageheight. */
	public static void renderQuad(float x1, float y1, float x2, float y2, float texw, float texh) {
		glBegin(GL_QUADS);
		glNormal3f(0, 0, 1);
		glTexCoord2f(0, texh); glVertex3f(x1, y1, 0);
		glTexCoord2f(texw, texh); glVertex3f(x2, y1, 0);
		glTexCoord2f(texw, 0); glVertex3f(x2, y2, 0);
		glTexCoord2f(0, 0); glVertex3f(x1, y2, 0);
		glEnd();
	}

	/** Quad of width w and height h centred on the origin, corners rounded by radius corner. */
	public static void renderRoundQuad(float w, float h, float corner) {
		corner = Math.min(corner, Math.min(w, h)/2);
		float x = w/2 - corner, y = h/2 - corner;
		glBegin(GL_POLYGON);
		glNormal3f(0, 0, 1);
		// quarter circle per corner, starting top right
		for (int q = 0; q < 4; q++) {
			float cx = (q == 0 || q == 3) ? x : -x, cy = q < 2 ? y : -y;
			for (int i = 0; i <= 4; i++) {
				double a = (q + i/4.0) * Math.PI/2;
				glVertex3f(cx + corner*(float) Math.cos(a), cy + corner*(float) Math.sin(a), 0);
			}
		}
		glEnd();
	}

	public static void renderLine(Vector3f from, Vector3f to) {
		glBegin(GL_LINES);
		glVertex3f(from.x, from.y, from.z);
		glVertex3f(to.x, to.y, to.z);
		glEnd();
	}
}
