package org.velrador.vis.visnode;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;

import org.elvator.gl.GLPrimitives;
import org.elvator.gl.GLTextPanel;
import org.velrador.vis.Prefs;
import org.velrador.vis.VisEvent;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector3f;

/**
 * On-screen keyboard sending key presses through an AWT Robot
 * to the last clicked component.
 */
public class VisKeyboard extends VisNode implements VisUI {

	Component focus;
	Robot keybot;
	
	public boolean enabled = true;
	boolean registered = false;
	
	/**
	 * -1 marks a row break in keylayout and is never sent as a key code.
	 */
	static final int NEXTROW = -1;
	
	class VisKey extends VisNodeMousable {
		
		GLTextPanel tp;
		int keycode;
		
		public VisKey(String text, int keyCode, Vector3f pos) {
			
			super(null,pos);
			tp = new GLTextPanel(text,0,0);
			// Keys are at least 1 unit wide, and wider labels widen the key.
			w = Math.max(1, tp.w/2);
			h = 1;
			
			keycode = keyCode;
		}

		@Override
		void handleEvent(VisEvent ve) {
			
			if (ve.getID() == MouseEvent.MOUSE_CLICKED)
				VisKeyboard.this.handleKey(keycode);
				
		}
		

		@Override
		void renderSelf() {
			
			GL11.glColor4f(0.3f,0.3f,0.3f,0.9f);
			
			GL11.glPolygonOffset(1,1);
			GLPrimitives.renderQuad(-w/2,-h/2,w/2,h/2);
			GL11.glPolygonOffset(0,0);
			
			GL11.glColor3f(1,1,1);
			// Offsets the label by a quarter of its width to place it on the scaled key.
			GL11.glTranslatef(-tp.w/4, -tp.h/3, 0);
			GL11.glScalef(0.4f, 0.8f, 0.4f);
				
			tp.render();
		}
	}
	
	/** Keyboard layout as key codes, NEXTROW starts a new row. */
	static int[] keylayout = {
		
		KeyEvent.VK_ESCAPE, KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3,KeyEvent.VK_4,KeyEvent.VK_5,KeyEvent.VK_6,KeyEvent.VK_7,KeyEvent.VK_8,KeyEvent.VK_9,KeyEvent.VK_0, KeyEvent.VK_BACK_SPACE, NEXTROW,
		KeyEvent.VK_TAB,KeyEvent.VK_Q,KeyEvent.VK_W,KeyEvent.VK_E, KeyEvent.VK_R,KeyEvent.VK_T,KeyEvent.VK_Z, KeyEvent.VK_U,KeyEvent.VK_I, KeyEvent.VK_O,KeyEvent.VK_P, KeyEvent.VK_PLUS,  NEXTROW,
		KeyEvent.VK_CAPS_LOCK ,KeyEvent.VK_A,KeyEvent.VK_S, KeyEvent.VK_D,KeyEvent.VK_F,KeyEvent.VK_G, KeyEvent.VK_H,KeyEvent.VK_J, KeyEvent.VK_K,KeyEvent.VK_L, KeyEvent.VK_ENTER, NEXTROW,
		KeyEvent.VK_LESS, KeyEvent.VK_Y, KeyEvent.VK_X, KeyEvent.VK_C, KeyEvent.VK_V, KeyEvent.VK_B, KeyEvent.VK_N, KeyEvent.VK_M, KeyEvent.VK_COMMA, KeyEvent.VK_PERIOD, KeyEvent.VK_MINUS, NEXTROW,
		KeyEvent.VK_SPACE
		
	};
	
	static HashMap<Integer, String> keytexts = new HashMap<Integer, String>();
	static {
		// Labels for keys whose AWT key text is too long or unclear. Other keys fall back to
		// KeyEvent.getKeyText.
		keytexts.put(KeyEvent.VK_TAB, "|<-->|");
		keytexts.put(KeyEvent.VK_LESS, "< >");
		keytexts.put(KeyEvent.VK_ENTER, "ENTER");
		keytexts.put(KeyEvent.VK_PLUS, "+ *");
		keytexts.put(KeyEvent.VK_BACK_SPACE, "<-");
		keytexts.put(KeyEvent.VK_COMMA, ",");
		keytexts.put(KeyEvent.VK_PERIOD, ".");
		keytexts.put(KeyEvent.VK_MINUS, "-");
		keytexts.put(KeyEvent.VK_CAPS_LOCK, "^");
		// The long blank label makes the space bar wide.
		keytexts.put(KeyEvent.VK_SPACE, "                                           ");
	}
	
	public VisKeyboard() {
		super( null, new Vector3f(-6,3,-13));
	}
	
	public void buildKeys() {
		
		float x=0,y=0;
		
		for(int i=0; i < keylayout.length; i++) {
			
			if( keylayout[i] == NEXTROW) {
				x = 0;
				// Each new row starts at the left edge, 1.2 units lower.
				y += 1.2;
				continue;
			}
			
			// do we have a special notation for current key?
			String text = keytexts.get(keylayout[i]);
			
			// if not, display raw keytext string
			if(text == null)
				text = KeyEvent.getKeyText(keylayout[i]);
			
			VisKey vk = new VisKey(text, keylayout[i], new Vector3f(x,-y,0));

			add(vk);
			
			// position refers to left border (start drawing here)
			vk.position.x += vk.w/2;
			
			// Keys are placed 0.2 units apart.
			x += 0.2f + vk.w;
		}
	}
	

	/** Send specified key to bot, after refocusing the last clicked component
	 * @param keyCode
	 */
	public void handleKey(int keyCode) {
		
		// Refocus first, so the Robot's key events reach the component that was clicked last.
		if(focus != null)
			focus.requestFocus();
		
		keybot.keyPress(keyCode);
		keybot.keyRelease(keyCode);
		
		// ENTER and ESCAPE finish input and hide the keyboard until another component is clicked.
		if(keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_ESCAPE)
			enabled = false; 
	}

	@Override
	void renderSelf() {
	}
	/**
	 * visible when enabled
	 */
	public void render() {
		
		if(!enabled || !Prefs.current.osk) return;
		
		// Listeners and the Robot are set up once, on the first visible render.
		if(registered == false) {

			Component panel = getRoot().client.panel;

			// get top level frame
			while(!(panel instanceof Frame)) {
				// Climb from the GL panel to the top-level Frame so that every component in the
				// window is registered.
				panel = panel.getParent();
			}

			// walk every component
			register(panel);
			
			registered = true;
			

			try {
				keybot = new Robot();
			} catch (AWTException e) {
				e.printStackTrace();
			}
				
		}
		
		// Keys are built lazily, on the first render that is enabled.
		if(children.size() == 0)
			buildKeys();
		
		super.render();
	}
	
	/** When user clicks other components, they become the keyboard's focus.
	 */
	MouseListener clickListener = new MouseAdapter() {
		
		public void mouseClicked(MouseEvent me) {
			
			
			Component c = me.getComponent();
			
			// Clicks on the GL panel itself are ignored, so the keyboard's own keys never become
			// the focus.
			if(c != getRoot().client.panel) {
				focus = c;
				enabled = true;
			}
			
		};
	};

	/** Registers a component and all its subcomponents to be picked when clicked on.
	 * @param comp
	 */
	public void register(Component comp) {
	
		comp.addMouseListener(clickListener);
		
		// check instance of container, as components don't have children
		if (comp instanceof Container)
			for(Component newcomp : ((Container)comp).getComponents())
				register(newcomp);
	}
}
