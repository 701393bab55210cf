/*
 * Draws a directory tree as nested flat boxes whose areas follow the sizes that DirScanner
 * records. When the scanner marks the data dirty, the render rebuilds the whole box tree under the
 * node's lock. Each FileBox then lays out its children recursively, alternating between x and y
 * splits, and shows its name at the hovered point.
 */
package org.velrador.vis.visnode;

import static org.elvator.gl.GLPrimitives.*;
import static org.velrador.util.FileUtils.*;
import static org.lwjgl.opengl.GL11.*;

import java.io.File;

import org.elvator.gl.GLTextPanel;
import org.elvator.graph.Node;
import org.velrador.util.Counter;
import org.velrador.vis.VisEvent;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

public class VisDirMap extends VisNode {
	
	Counter<String> sizes = new Counter<String>();
	
	float inset = 0.9f;
	
	private class FileBox extends VisNodeMousable {
		GLTextPanel helpText;

		/**
		 * @param horizontal split children along x if true, along y otherwise
		 */
		FileBox(Node n, Vector3f p, float w, float h, boolean horizontal) {
			super(n, p);
			this.w = w;
			this.h = h;
			this.radius = w+h;
			float tsize = (float) sizes.get(n.text);
			float spos = (1-inset)/2; // x0 position on the fractional line
			// number of nodes for border size estimation.
			int size =  n.children.size();
			for(Node c: n.children) {
				float msize = (float) sizes.get(c.text);
				// fraction of this element size on the total folder size
				// an empty folder splits evenly
				float frac = inset * (tsize > 0 ? 0.5f * msize/tsize + 0.5f/size : 1f/size);
				if(horizontal) {
					float sw = w * inset * frac;
					float sh = h * inset;
					
					Vector3f tr = new Vector3f(
							spos * w - w/2 + sw/2,
							0,
							3
							);
					
					add(new FileBox(c, tr, sw, sh, !horizontal));
				} else {
					float sw = inset * w;
					float sh = h * frac * inset;

					Vector3f tr = new Vector3f(
							0,
							spos * h - h/2 + sh/2,
							3
							);
					
					add(new FileBox(c, tr, sw, sh, !horizontal));
				}
				// spos starts at the 0.05 margin and advances by frac*inset. With w 150, the first
				// box above is about 75.9 wide and centred at -29.5, and the next starts at 0.556.
				spos += frac*inset;
			}
		}

		@Override
		void renderSelf() {
			if(isHoovered()) {
				glColor3f(1,1,1);
			} else {
				// Only File and Dir nodes set a colour; any other type keeps the current GL
				// colour.
				if(node.type.equals("File")) {
					Vector4f col = fileTypeColor(node.text);
					glColor4f(col.x, col.y, col.z, col.w);
				} else if(node.type.equals("Dir")) {
					glColor4f(1,0,0,0.3f);
				}
			}
				
			renderBox(w, h, 5);
			
			if(isHoovered()) {
				glTranslatef(hit.x, hit.y, hit.z + 15);
				glScalef(10,10,10);
				glColor3f(1,1,1);
				// The label panel is built once, on the first hover, and then reused.
				if(helpText == null) {
					helpText = new GLTextPanel(node.text, Float.MAX_VALUE, Float.MAX_VALUE);
				}
				helpText.render();
			}
			
		}
		
		Vector3f hit = new Vector3f();
		
		void handleEvent(VisEvent event) {
			// Keeps the latest hit point, which is where the label is drawn.
			hit = event.hit;
		}
		
	}

	
	DirScanner scanner;
	
	public VisDirMap(Node n, Vector3f p) {
		super(n, p);
		// Empty text means the current directory.
		if(node.text.length() == 0)
			node.text = ".";
		scanner = new DirScanner(node, sizes, new File(node.text));
	}

	@Override
	void transform() {
		super.transform();
		// Turns the map so that its x-y layout lies flat in the scene.
		glRotatef(-90, 1, 0, 0);
	}
	
	void renderSelf() {
		if(scanner.dirty) {
			synchronized (node) {
				children.clear();
				add(new FileBox(node, new Vector3f(), 150, 150, true));
				scanner.dirty = false;
			}
		}
	}
}
