/*
 * Simulates and draws a neutron chain reaction on a w×h×l grid of nuclei. Each frame,
 * updateNeutrons may fire a new neutron, moves every neutron, splits any intact nucleus it hits
 * into three new neutrons, and drops neutrons that leave the grid or enter an absorber zone.
 * renderSelf then draws intact nuclei in red, split ones in blue and neutrons in yellow. It also
 * draws the rods raised by the absorber level and the container. F11 and F12 lower and raise that
 * level in steps of 0.01.
 */
package org.velrador.vis.visnode;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.elvator.gl.Buffers;
import org.elvator.gl.GLObj;
import org.elvator.gl.GLPrimitives;
import org.elvator.gl.GLUtil;
import org.elvator.graph.Node;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector3f;

public class VisReactor extends VisNode {

	class Neutron {

		Vector3f p;
		Vector3f dp;

		Neutron(Vector3f start) {
			// The start is snapped to the centre of its cell; casting to int truncates, so 3.7
			// becomes 3.5.
			p = new Vector3f((int)start.x + 0.5f, (int)start.y + 0.5f, (int)start.z + 0.5f);
			// The y speed is drawn from a range five times wider because y is drawn divided by 5;
			// after scaling, x and z move at most 0.03 per frame and y at most 0.15.
			dp = new Vector3f((float)(Math.random() - 0.5), (float)(Math.random() - 0.5) * 5, (float)(Math.random() - 0.5));
			dp.scale(0.06f);
		}

	}

	int w = 10;
	int h = 50;
	int l = 10;

	/**
	 * Absorber level, kept between about 0 and 1 by the key handler; it sets both the rod height
	 * and the absorption radius.
	 */
	float absorber = 1;

	/**
	 * A copy-on-write list lets updateNeutrons remove and add neutrons while iterating over a
	 * snapshot.
	 */
	List<Neutron> neutrons = new CopyOnWriteArrayList<Neutron>();

	/**
	 * True marks a nucleus that has already split.
	 */
	boolean[][][] nuclei = new boolean[w][h][l];

	GLObj container;
	GLObj rods;

	GLObj rods1 = new GLObj("obj/rods1.obj");
	GLObj rods2 = new GLObj("obj/rods2.obj");


	public VisReactor(Node n, Vector3f p) {
		super(n, p);


		container = new GLObj("obj/reaktor.obj") {

			public void groupColor(float index) { 

				if(index > 0) {
					// Spreads group indices into pseudo-random colours: index 1 becomes 41, giving
					// red 0.667, green 0.2 and blue 0.857, with alpha 0.3.
					index *= 41;

					GLUtil.setShaded(1,1,1);
					GL11.glMaterial(GL11.GL_FRONT, GL11.GL_AMBIENT_AND_DIFFUSE, Buffers.wrap(index / 3 % 1, index / 5 % 1, index / 7 % 1, 0.3f));

				}
			}

		};
	}

	void renderSelf() {
		if(keylistener == null)
			setKeyListener();

		updateNeutrons();

		GL11.glPushMatrix();

		GL11.glScalef(10, 10, 10);

		GLUtil.setShaded(1,0,0);

		for(int x = 0; x < w; x ++)
			for(int y = 0; y < h; y ++)
				for(int z = 0; z < l; z ++)
					if(!nuclei[x][y][z])
						drawNucleus(x,  y, z);

		GLUtil.setShaded(0,0,1);

		for(int x = 0; x < w; x ++)
			for(int y = 0; y < h; y ++)
				for(int z = 0; z < l; z ++)
					if(nuclei[x][y][z])
						drawNucleus(x,  y, z);

		GL11.glDisable(GL11.GL_LIGHTING);

		// draw neutrons
		GL11.glColor3f(1, 1, 0);
		for(Neutron n : neutrons)
			drawNeutron(n);

		GL11.glPopMatrix();

		// draw rods
		GL11.glPushMatrix();
		// The translations add up, so rods2 sits at twice the offset: 100 units at absorber 1.
		GL11.glTranslatef(0,absorber * 50,0);

		rods1.render();

		GL11.glTranslatef(0,absorber * 50,0);

		rods2.render();

		GL11.glPopMatrix();

		container.render();

	}

	void drawNucleus(int x, int y, int z) {
		GL11.glPushMatrix();

		// Dividing y by 5 squeezes the 50 cells of height into 10 units before the scale of 10.
		GL11.glTranslatef(x + 0.5f, (y+0.5f) / 5, z + 0.5f);
		GLPrimitives.renderSphere(.1f);

		GL11.glPopMatrix();
	}

	void drawNeutron(Neutron n) {
		GL11.glPushMatrix();

		GL11.glTranslatef(n.p.x, n.p.y / 5, n.p.z);
		GLPrimitives.renderSphere(.05f);

		GL11.glPopMatrix();
	}

	void updateNeutrons() {

		// fire neutrons
		if(Math.random() > 0.98)
			neutrons.add(new Neutron(new Vector3f((int)(Math.random() * w) + 0.5f, (int)(Math.random() * h) + 0.5f, (int)(Math.random() * l) + 0.5f)));

		// move neutrons
		for(final Neutron n : neutrons) {
			n.dp.scale(0.999f);
			Vector3f.add(n.p, n.dp, n.p);
			// A hit marks the cell as split and replaces the neutron with three fresh ones at that
			// cell's centre.
			if(isHit(n.p)) {
				nuclei[(int)n.p.x][(int)n.p.y][(int)n.p.z] = true;
				neutrons.remove(n);
				
				for(int i = 0; i < 3; ++ i)
					neutrons.add(new Neutron(n.p));
				
				}
			else if(isAbsorbed(n.p))
				neutrons.remove(n);
		}

	}

	boolean isHit(Vector3f p) {
		if(p.x < 0 || p.y < 0 || p.z < 0 || p.x >= w || p.y >= h || p.z >= l)
			return false;

		if(nuclei[(int)p.x][(int)p.y][(int)p.z])
			return false;

		// The bounds check above keeps p non-negative, so each value is the offset from the cell
		// centre, between -0.5 and 0.5.
		float x = p.x % 1 - .5f;
		float y = p.y % 1 - .5f;
		float z = p.z % 1 - .5f;
		float d2 = x * x + y * y + z * z;
		// A hit needs the neutron within about 0.316 of the centre, since the square root of 0.1
		// is about 0.316.
		return d2 < .1;
	}

	boolean isAbsorbed(Vector3f p) {
		// A neutron that left the grid never comes back, so it is lost.
		if(p.x < 0 || p.y < 0 || p.z < 0 || p.x > w || p.y > h || p.z > l)
			return true;

		// This gives the distance to the nearest whole x and z value; d2 is never above 0.5, so at
		// absorber 1 every in-grid neutron that misses a nucleus is absorbed, and at 0.5 only
		// those within 0.5 are.
		float x = (p.x + 0.5f) % 1 - .5f;
		float z = (p.z + 0.5f) % 1 - .5f;
		float d2 = x * x + z * z;

		return d2 < absorber * absorber * 1;
	}

	KeyListener keylistener;

	void setKeyListener() {

		// Changes come on key release, so each press moves the absorber level by one step of 0.01.
		keylistener = new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_F11 && absorber > 0)
					absorber -= 0.01f;
				if(e.getKeyCode() == KeyEvent.VK_F12 && absorber < 1)
					absorber += 0.01f;
			}
		};

		getRoot().client.panel.addKeyListener(keylistener);
	}

	void killSelf() {
		super.killSelf();
		// Detaches the listener added in setKeyListener so the panel no longer drives this node.
		getRoot().client.panel.removeKeyListener(keylistener);
	}


}
