package org.velrador.vis.visnode;

import static org.elvator.gl.GLPrimitives.*;
import static org.lwjgl.opengl.GL11.*;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import org.elvator.gl.GLTextPanel;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

/**
 * A menu of text items. Clicking an item, or pressing its key while the menu is shown, tells the
 * listener the item's text.
 */
public abstract class VisMenu extends VisNode implements VisUI {

	public interface Listener {
		void menuAction(String text);
	}

	/** One entry of the menu. */
	public class Item extends VisButton {
		public String text;
		/** Colour of the item; toggled items are drawn brighter. */
		public Vector4f color = new Vector4f(.3f, .3f, .5f, .7f);
		int keyCode;
		/** Text height. */
		float size;

		GLTextPanel panel;
		String panelText;

		Item(String text, int keyCode, float size) {
			super(text, new Vector3f());
			this.text = text;
			this.keyCode = keyCode;
			this.size = size;
			w = h = size;
			radius = size * 4;
		}

		/** Shows the item as switched on or off. */
		public void toggle(boolean on) {
			toggled = on;
		}

		public void handleClick(int button) {
			listener.menuAction(text);
		}

		void renderSelf() {
			// the text may change any time (VisMelfa's step counter)
			if (panel == null || !text.equals(panelText)) {
				panelText = text;
				panel = new GLTextPanel(text, 0, 0);
			}
			// panel letters are one unit wide and high: twice as high for upright ones
			float tw = panel.w * size / 2;
			w = tw + size;
			h = size * 1.4f;

			float k = toggled ? 1.6f : 1;
			if (isHoovered())
				glColor4f(1, .8f, 0, .8f);
			else
				glColor4f(color.x * k, color.y * k, color.z * k, color.w);
			glPolygonOffset(1, 1);
			renderRoundQuad(w, h, size / 3);
			glPolygonOffset(0, 0);

			glColor3f(1, 1, 1);
			glTranslatef(-tw / 2, -size / 2, 0);
			glScalef(size / 2, size, 1);
			panel.render();
		}
	}

	public List<Item> items = new ArrayList<Item>();

	Listener listener;

	VisMenu(Listener listener) {
		super(null, new Vector3f());
		this.listener = listener;
	}

	/** Appends an item; keyCode (0: none) triggers it too. */
	public void add(String text, int keyCode) {
		Item item = new Item(text, keyCode, itemSize());
		items.add(item);
		add(item);
		layout();
	}

	/** Text height of the items. */
	abstract float itemSize();

	/** Places the items. */
	abstract void layout();

	/** Keys pressed while the menu is shown trigger their items. */
	void handleEvents() {
		for (AWTEvent e : getRoot().client.events.toArray(new AWTEvent[0]))
			if (e.getID() == KeyEvent.KEY_PRESSED)
				for (Item item : items)
					if (item.keyCode != 0 && item.keyCode == ((KeyEvent) e).getKeyCode())
						listener.menuAction(item.text);
	}

	void renderSelf() {}
}
