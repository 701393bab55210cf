package org.elvator.gl;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.GLU;
import org.lwjgl.util.glu.Sphere;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

/**
 * GL state set-up, projection and queries on the current modelview matrix.
 */
public class GLUtil {

	/** width/height of the viewport */
	public static float aspect = 4f/3f;

	/** half height of the view at distance 1, so the frustum at z=-1/fov spans y -1..1 */
	public static float fov = 0.5f;

	public static Vector4f backgroundcolor = new Vector4f(0.02f, 0.02f, 0.06f, 1);

	/** draw each node's extents and radius as wire spheres */
	public static boolean showExtents = false;

	// frustum of the last initFrustum call, used by inFrustum
	static float near = 1, far = 300;

	/** Sets up the GL state the scene relies on: depth test, alpha blending, polygon offset, one light. */
	public static void init() {
		GL11.glEnable(GL11.GL_DEPTH_TEST);
		GL11.glDepthFunc(GL11.GL_LEQUAL);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		// callers only set glPolygonOffset, so offsetting is always on
		GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
		GL11.glShadeModel(GL11.GL_SMOOTH);
		GL11.glEnable(GL11.GL_NORMALIZE);
		GL11.glEnable(GL11.GL_LIGHT0);
		GL11.glLightModel(GL11.GL_LIGHT_MODEL_AMBIENT, Buffers.wrap(.3f, .3f, .3f, 1));
		GL11.glLightModeli(GL11.GL_LIGHT_MODEL_TWO_SIDE, GL11.GL_TRUE);
		GL11.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadIdentity();
	}

	/** Perspective projection of half height fov*near at the near plane, half width aspect times that. */
	public static void initFrustum(float fov, float near, float far) {
		GLUtil.near = near;
		GLUtil.far = far;
		float t = fov*near;
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		GL11.glFrustum(-t*aspect, t*aspect, -t, t, near, far);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
	}

	static FloatBuffer modelview() {
		FloatBuffer b = Buffers.matrixBuffer();
		GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, b);
		return b;
	}

	/** @return eye space position of the local origin */
	public static Vector3f getPosition() {
		FloatBuffer b = modelview();
		return new Vector3f(b.get(12), b.get(13), b.get(14));
	}

	/** Copies the current modelview matrix into m. */
	public static void getTransform(Matrix4f m) {
		m.load(modelview());
	}

	/** @return true if a sphere of given local radius around the local origin touches the view frustum */
	public static boolean inFrustum(float radius) {
		FloatBuffer b = modelview();
		// local units to eye units
		float scale = (float) Math.sqrt(b.get(0)*b.get(0) + b.get(1)*b.get(1) + b.get(2)*b.get(2));
		float r = radius*scale;
		float x = b.get(12), y = b.get(13), z = b.get(14);
		if (z - r > -near || z + r < -far) return false;
		// side planes through the eye, signed distances positive outside
		float sy = (float) Math.sqrt(1 + fov*fov), sx = (float) Math.sqrt(1 + aspect*fov*aspect*fov);
		return (y + fov*z)/sy <= r && (-y + fov*z)/sy <= r
			&& (x + aspect*fov*z)/sx <= r && (-x + aspect*fov*z)/sx <= r;
	}

	/** Wire spheres for the extents (grey) and the radius (red) of a node. */
	public static void debugDoubleSphere(float extents, float radius) {
		Sphere s = new Sphere();
		s.setDrawStyle(GLU.GLU_LINE);
		if (extents < 1e6f) {
			GL11.glColor4f(.5f, .5f, .5f, .3f);
			s.draw(extents, 12, 8);
		}
		if (radius < 1e6f) {
			GL11.glColor4f(1, 0, 0, .3f);
			s.draw(radius, 12, 8);
		}
	}

	/** Turns the local x and z axes to face the viewer, keeping the y axis and the scale. */
	public static void billboardCylinder() {
		FloatBuffer b = modelview();
		float s = (float) Math.sqrt(b.get(0)*b.get(0) + b.get(1)*b.get(1) + b.get(2)*b.get(2));
		b.put(0, s).put(1, 0).put(2, 0);
		b.put(8, 0).put(9, 0).put(10, s);
		GL11.glLoadMatrix(b);
	}

	/** Lit drawing in the given colour; callers switch GL_LIGHTING off when done. */
	public static void setShaded(float r, float g, float b) {
		GL11.glEnable(GL11.GL_LIGHTING);
		GL11.glColor3f(r, g, b);
		GL11.glMaterial(GL11.GL_FRONT_AND_BACK, GL11.GL_AMBIENT_AND_DIFFUSE, Buffers.wrap(r, g, b, 1));
	}

	/** @return heading in degrees of the direction (x, z), as glRotatef about y turns +z into it */
	public static float angle(float x, float z) {
		return (float) Math.toDegrees(Math.atan2(x, z));
	}
}
