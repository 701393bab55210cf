package org.velrador.vis.visnode;

import static org.lwjgl.opengl.GL11.*;

import org.elvator.gl.Buffers;
import org.elvator.gl.GLPrimitives;
import org.elvator.gl.GLTextOverlay;
import org.elvator.gl.GLTextPanel;
import org.elvator.gl.GLUtil;
import org.velrador.vis.Prefs;
import org.velrador.vis.Stats;
import org.velrador.vis.Viewpoint;
import org.velrador.vis.VisClient;
import org.lwjgl.util.vector.Vector3f;

/**
 * Head-up display: a scene drawn over the 3D scene in eye space (identity modelview, same
 * projection), shown while Prefs.hud. Holds slides and the on-screen keyboard as nodes, and
 * draws a frame round the hit area of the hovered node, the GLTextOverlay text, the notice
 * of notifyUser() and, while Prefs.map, a map of the scene seen from above.
 */
public class VisHUD extends VisRoot {

	static final float Z = -10; // eye space depth of the overlay drawings
	static final float NOTICE = 3; // seconds a notice shows
	static final int MAXNODES = 2000; // nodes shown on the map

	VisKeyboard keyboard = new VisKeyboard();
	float notice;

	public VisHUD(VisClient client) {
		super(client);
		add(keyboard);
	}

	/** Shows a notice that the viewpoint was saved, for a moment. */
	public void notifyUser() {
		notice = NOTICE;
	}

	/** Removes slides and text; the on-screen keyboard stays. */
	public void clear() {
		for (VisNode n : children)
			if (n != keyboard) n.kill();
		notice = 0;
		GLTextOverlay.clear();
	}

	public void render() {
		if (!Prefs.current.hud) return;
		// over everything drawn so far
		glClear(GL_DEPTH_BUFFER_BIT);
		glDisable(GL_LIGHTING);
		glDisable(GL_TEXTURE_2D);
		glPushMatrix();
		glLoadIdentity();
		super.render();
		glPopMatrix();
	}

	void renderSelf() {
		super.renderSelf();
		if (client.hoovered != null)
			renderHoovered(client.hoovered);
		float top = -Z*GLUtil.fov, right = top*GLUtil.aspect;
		glPushMatrix();
		glTranslatef(0, 0, Z);

		glPushMatrix();
		glTranslatef(-right + .2f, top - .1f, 0);
		glScalef(.3f, .3f, 1);
		glColor3f(1, 1, 1);
		GLTextOverlay.render();
		if (Prefs.current.debug) {
			glTranslatef(0, -10, 0);
			glScalef(.5f, 1, 1);
			new GLTextPanel(Stats.current.toString(), 0, 0).render();
		}
		glPopMatrix();

		if (notice > 0) {
			notice -= client.dt;
			renderNotice(right, top, Math.min(1, notice));
		}
		if (Prefs.current.map)
			renderMap(right, top);
		glPopMatrix();
	}

	/** Frames the w*h hit rectangle of n, where it was drawn this frame. */
	void renderHoovered(VisNodeMousable n) {
		glPushMatrix();
		glLoadMatrix(Buffers.wrap(n.currentTransform));
		glColor4f(1, 1, .3f, .8f);
		glLineWidth(2);
		glBegin(GL_LINE_LOOP);
		glVertex3f(-n.w/2, -n.h/2, 0);
		glVertex3f(n.w/2, -n.h/2, 0);
		glVertex3f(n.w/2, n.h/2, 0);
		glVertex3f(-n.w/2, n.h/2, 0);
		glEnd();
		glLineWidth(1);
		glPopMatrix();
	}

	void renderNotice(float right, float top, float alpha) {
		GLTextPanel t = new GLTextPanel("viewpoint saved, " + client.history.size() + " in history", 0, 0);
		glPushMatrix();
		glTranslatef(0, top - 1, 0);
		glColor4f(.2f, .3f, .6f, .6f*alpha);
		glPolygonOffset(1, 1);
		GLPrimitives.renderRoundQuad(t.w*.25f + .6f, .9f, .3f);
		glPolygonOffset(0, 0);
		glColor4f(1, 1, .6f, alpha);
		glTranslatef(-t.w*.125f, -.25f, 0);
		glScalef(.25f, .5f, 1);
		t.render();
		glPopMatrix();
		// a frame around the screen
		glColor4f(1, 1, .6f, .5f*alpha);
		glLineWidth(3);
		glBegin(GL_LINE_LOOP);
		glVertex3f(-right + .05f, -top + .05f, 0);
		glVertex3f(right - .05f, -top + .05f, 0);
		glVertex3f(right - .05f, top - .05f, 0);
		glVertex3f(-right + .05f, top - .05f, 0);
		glEnd();
		glLineWidth(1);
	}

	/** Top view of the scene's nodes (points) and the camera (triangle), north is -z. */
	void renderMap(float right, float top) {
		final float size = 2.8f;
		VisRoot root = client.root;
		Viewpoint cam = client.transViewpoint != null ? client.transViewpoint : client.mouseViewpoint;

		float[] xz = new float[2*MAXNODES];
		int n = collect(root, root, xz, 0);
		float ext = 1;
		for (int i = 0; i < n; i += 2)
			ext = Math.max(ext, Math.max(Math.abs(xz[i] - cam.x), Math.abs(xz[i + 1] - cam.z)));
		float scale = size/2/ext;

		glPushMatrix();
		glTranslatef(right - size/2 - .2f, -top + size/2 + .2f, 0);
		glColor4f(0, 0, 0, .6f);
		glPolygonOffset(1, 1);
		GLPrimitives.renderQuad(-size/2, -size/2, size/2, size/2);
		glPolygonOffset(0, 0);
		glColor4f(.6f, .8f, .6f, .8f);
		GLPrimitives.renderBoxFrame(size, size, 0);

		// camera in the centre
		glPointSize(4);
		glColor3f(.4f, 1, 1);
		glBegin(GL_POINTS);
		for (int i = 0; i < n; i += 2)
			glVertex3f((xz[i] - cam.x)*scale, -(xz[i + 1] - cam.z)*scale, 0);
		glEnd();
		glPointSize(1);

		float fx = -(float) Math.sin(cam.angle), fy = (float) Math.cos(cam.angle);
		glColor3f(1, 1, 0);
		glBegin(GL_TRIANGLES);
		glVertex3f(fx*.2f, fy*.2f, 0);
		glVertex3f(-fy*.11f - fx*.11f, fx*.11f - fy*.11f, 0);
		glVertex3f(fy*.11f - fx*.11f, -fx*.11f - fy*.11f, 0);
		glEnd();
		glPopMatrix();
	}

	/** Puts x and z of node's subtree in root space into xz from index i; returns the next index. */
	int collect(VisNode node, VisRoot root, float[] xz, int i) {
		for (VisNode c : node.children) {
			if (i >= xz.length) break;
			Vector3f p = c.traverse(root, new Vector3f());
			xz[i++] = p.x;
			xz[i++] = p.z;
			i = collect(c, root, xz, i);
		}
		return i;
	}
}
