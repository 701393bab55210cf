/*
 * Builds a graph of Java classes on a background thread and shows its nodes as coloured spheres.
 * The constructor starts an Introspector, which seeds the shared graph with one class, then
 * repeatedly fetches newly found classes and inspects those under org.elvator or org.velrador into
 * the graph while holding its lock, setting dirty. On the render thread, renderSelf rebuilds the
 * view from the graph under the same lock and clears dirty. The thread ends once a pass finds no
 * new classes.
 */
package org.velrador.vis.visnode;

import java.util.List;

import org.elvator.graph.Graph;
import org.elvator.graph.Node;
import org.velrador.util.Inspektor;
import org.velrador.util.Sleeper;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

/**
 * Shows a graph of classes, interfaces, fields and methods found by
 * inspecting Java classes.
 */

public class VisJava extends VisSet {

	Graph graph = new Graph();
	boolean dirty;
	
	public VisJava(Node node, Vector3f position) {
		super(node,position);
		
		// An empty node text starts inspection from this class itself.
		if(node.text.equals(""))
			new Introspector(this.getClass().getName());
		else
			new Introspector(node.text);
	}
	
	class VisCallBall extends VisDraggableSphere {
		
		
		VisCallBall(Node node, Vector3f position) {
			super(node, position);
			// Radius defaults to 0.6 and only Class nodes are enlarged; types other than the four
			// listed keep the inherited colour.
			radius = 0.6f;
			
			if(this.node.type.equals("Class")) {
				color = new Vector4f(1,1,0.5f,1);
				radius = 2.6f;
				w = h = 2.6f;

			} else if(this.node.type.equals("Interface"))
				color = new Vector4f(1,1,0.2f,1);
			 else if(this.node.type.equals("Field"))
				color = new Vector4f(1,0,0.4f,1);
			else if(this.node.type.equals("Method"))
				color = new Vector4f(0,1,0.4f,1);
		}
		
	}
	
	@Override
	VisNode create(Node node, Vector3f pos) {
		return new VisCallBall(node, pos);
	}

	/**
	 * Background thread inspecting newly found classes into the graph.
	 */
	class Introspector extends Thread {

		public Introspector(String clazzname) {
			// Being a daemon, this thread does not keep the JVM running.
			setDaemon(true);
			setName("VisJava Introspector");
			setPriority(Thread.MIN_PRIORITY);
			graph.node(clazzname, "Class");
			start();
		}

		@Override
		public void run() {

			Inspektor inspektor = new Inspektor(graph);
			Inspektor.ClassFilter filter = new Inspektor.ClassFilter() {
				public boolean match(String cls) {					
					return cls.startsWith("org.elvator") || cls.startsWith("org.velrador");
				}
			};


			while (true) {

				List<String> classes = inspektor.fetchNewClasses();
				
				if (classes.size() == 0)
					return;

				for(String classname : classes) {

					// if there is a filter
					if(filter != null)
						// skip classes the filter does not accept
						if ( filter.match(classname) == false )
							continue;

					// inspect the class into the graph
					synchronized(graph) {
						inspektor.inspect(classname);
						dirty = true;
					}

					// Sleeping after each inspected class paces graph growth to about one class
					// per second.
					Sleeper.sleep(1000);
				}
			}
		}
	}

	@Override
	void renderSelf() {

		super.renderSelf();

		if(dirty) {
			// Using the inspector's lock keeps the view from reading the graph mid-change.
			synchronized(graph) {
				update(graph);
				dirty = false;
			}
		}
	}
}
