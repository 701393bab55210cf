package org.velrador.vis.visnode;

import static org.lwjgl.opengl.GL11.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elvator.gl.GLTextPanel;
import org.elvator.gl.GLUtil;
import org.elvator.graph.Node;
import org.velrador.vis.VisEvent;
import org.lwjgl.util.vector.Vector3f;

/**
 * Shows a keyword facing the viewer, its child nodes in a column beside it. A click opens a
 * circular menu of the sources to search the keyword in (keys 1, 2... pick too).
 */
public class VisKeyword extends VisNodeDraggable implements VisMenu.Listener {

	/** Height of the word. */
	static final float SIZE = 2;
	/** Room between the word and its children. */
	static final float GAP = 2;

	public String keyword;

	/** Names of the sources the menu offers. */
	public List<String> menuitems = new ArrayList<String>(Arrays.asList("server", "graph", "wikipedia", "twitter", "youtube"));

	GLTextPanel panel;

	/** The open menu, null when closed. Not a child: children are results only. */
	VisMenuCircular menu;

	public VisKeyword(Node node, Vector3f position) {
		super(node, position);
		keyword = node.text;
		radius = 5;
	}

	void transform() {
		super.transform();
		GLUtil.billboardCylinder();
	}

	void renderSelf() {
		if (panel == null)
			panel = new GLTextPanel(keyword, 0, 0);
		// panel letters are one unit wide and high: twice as high for upright ones
		w = panel.w * SIZE / 2;
		h = SIZE;
		radius = Math.max(w / 2, SIZE);

		if (!layoutLocked) {
			layout(this);
			layoutLocked = true;
		}

		if (menu != null)
			menu.render();

		glPushMatrix();
		if (isHoovered() || menu != null)
			glColor3f(1, .8f, 0);
		else
			glColor3f(1, 1, 1);
		glTranslatef(-w / 2, -h / 2, 0);
		glScalef(SIZE / 2, SIZE, 1);
		panel.render();
		glPopMatrix();
	}

	/** Puts the children of a keyword or text in a column right of it, top aligned. */
	static void layout(VisNodeMousable node) {
		float y = 0;
		for (VisNode child : node.children) {
			float cw = 0, ch = 5;
			if (child instanceof VisNodeMousable) {
				cw = ((VisNodeMousable) child).w;
				ch = ((VisNodeMousable) child).h;
			}
			child.position.set(node.w / 2 + GAP + cw / 2, y - ch / 2, 0);
			y -= span(child) + 1;
		}
	}

	/** Height of the column of a subtree, laid out by layout() under keywords and texts. */
	static float span(VisNode node) {
		float h = node instanceof VisNodeMousable ? ((VisNodeMousable) node).h : 5;
		if (!(node instanceof VisKeyword || node instanceof VisText))
			return h;
		float sum = -1;
		for (VisNode child : node.children)
			sum += span(child) + 1;
		return Math.max(h, sum);
	}

	void handleEvent(VisEvent event) {
		super.handleEvent(event);
		if (event.getID() == MouseEvent.MOUSE_CLICKED)
			toggleMenu();
	}

	/** Opens the source menu, or closes it. */
	void toggleMenu() {
		if (menu != null) {
			menu.kill();
			menu = null;
			return;
		}
		VisMenuCircular m = new VisMenuCircular(w / 2 + 6, this);
		m.parent = this;
		for (int i = 0; i < menuitems.size(); i++)
			m.add(menuitems.get(i), i < 9 ? KeyEvent.VK_1 + i : 0);
		menu = m;
	}

	/** A source was picked: search my keyword there, the result comes beside me. */
	public void menuAction(String source) {
		if (menu != null)
			toggleMenu();
		getRoot().fetch(source, keyword, this);
	}

	void killSelf() {
		if (menu != null)
			menu.kill();
		super.killSelf();
	}
}
