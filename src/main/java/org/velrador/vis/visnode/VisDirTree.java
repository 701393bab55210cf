/*
 * Shows a scanned directory tree as a set of draggable cubes, sized by file size and coloured by
 * type. The VisSet base makes one VisFileCube per node through create(). When DirScanner marks the
 * data dirty, renderSelf rebuilds the set from the node's first child under the node's lock.
 * Clicking a cube loads the file and attaches its view as a child.
 */
package org.velrador.vis.visnode;

import static org.elvator.gl.GLPrimitives.*;
import static org.velrador.util.FileUtils.*;
import static org.lwjgl.opengl.GL11.*;

import java.awt.event.MouseEvent;
import java.io.File;

import org.elvator.gl.GLTextPanel;
import org.elvator.graph.Node;
import org.velrador.util.Counter;
import org.velrador.vis.Allesfresser;
import org.velrador.vis.VisEvent;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

public class VisDirTree extends VisSet {
	Counter<String> sizes = new Counter<String>();

	
	class VisFileCube extends VisDraggableSphere {
		VisFileCube(Node n, Vector3f p) {
			super(n, p);
			Integer size = sizes.get(n.text);
			if(size != null) {
				// The edge grows with the cube root of the size: 1000 gives 10/10 = 1. Unknown
				// sizes use 1.6.
				radius = (float) Math.pow(size, 1/3.0)/10;
			} else {
				radius = 1.6f;  
			}

			String fname = (new File(n.text)).getName();
			helpText = new GLTextPanel(fname, 0, 0);
			
			if(node.type.equals("File")) {
				color = fileTypeColor(node.text);
			} else if(node.type.equals("Dir")) {
				color = new Vector4f(1,0,0, 1);
			}
		}
		
		void handleEvent(VisEvent event) {
			super.handleEvent(event);
			
			// The file is loaded and attached as a child of this cube.
			if(event.getID() == MouseEvent.MOUSE_CLICKED) {
				Allesfresser fresser = new Allesfresser(getRoot().client);
				VisNode n = fresser.frissFile(node.text);
				if(n != null) add(n);
			}
		}
		
		int dl;
		
		@Override
		void renderSelf() {
			if(isHoovered()) {
				glColor3f(1,1,1);
			} else {
				glColor4f(color.x, color.y, color.z, color.w);
			}
			// The box is compiled into a display list on the first render, with 0 meaning none
			// yet. The radius is fixed in the list at that point.
			if(dl == 0) {
				dl = glGenLists(1);
				glNewList(dl, GL_COMPILE);
				renderBox(radius, radius, radius);
				glEndList();
			}
			glCallList(dl);
			renderHelp();
		}
	}
	
	@Override
	VisNode create(Node n, Vector3f p) {
		return new VisFileCube(n, p);
	}

	DirScanner scanner;

	public VisDirTree(Node n, Vector3f p) {
		super(n, p);
		if(node.text.equals(""))
			node.text = ".";
		scanner = new DirScanner(node, sizes, new File(node.text));
	}
	
	void renderSelf() {
		super.renderSelf();  

		if(scanner.dirty) {
			synchronized (node) {
				// The node must have at least one child once dirty is set.
				update(node.children.get(0));
				scanner.dirty = false;
			}
		}
	}

}
