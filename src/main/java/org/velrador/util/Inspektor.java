package org.velrador.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.elvator.graph.Graph;
import org.elvator.graph.GraphNode;

/**
 * Grows a graph of Java classes by reflection: inspect() hangs a class's interfaces, fields and
 * methods on its node, and the classes they name (super class, field and return types) become
 * new Class nodes, which fetchNewClasses() hands out for inspecting in turn.
 */
public class Inspektor {

	/** decides which classes get inspected */
	public interface ClassFilter {
		boolean match(String className);
	}

	Graph graph;

	/** names already handed out by fetchNewClasses */
	Set<String> fetched = new HashSet<String>();

	public Inspektor(Graph graph) {
		this.graph = graph;
	}

	/** classes and interfaces of the graph not handed out before */
	public List<String> fetchNewClasses() {
		final List<String> classes = new ArrayList<String>();
		synchronized(graph) {
			for(GraphNode n : graph.nodesList)
				if((n.type.equals("Class") || n.type.equals("Interface")) && fetched.add(n.text))
					classes.add(n.text);
		}
		return classes;
	}

	/** add the class's interfaces, fields and methods to the graph; an unloadable class stays bare */
	public void inspect(String className) {
		final Class<?> c;
		try {
			c = Class.forName(className, false, Inspektor.class.getClassLoader());
		} catch(ClassNotFoundException | LinkageError e) {
			return;
		}
		final GraphNode node = graph.node(className, c.isInterface() ? "Interface" : "Class");
		final String prefix = c.getSimpleName() + ".";
		try {
			if(c.getSuperclass() != null)
				linkType(c.getSuperclass(), node, "extends");
			for(Class<?> i : c.getInterfaces())
				graph.node(i.getName(), "Interface", node, "implements");
			for(Field f : c.getDeclaredFields())
				if(!f.isSynthetic())
					linkType(f.getType(), graph.node(prefix + f.getName(), "Field", node, "field"), "type");
			for(Method m : c.getDeclaredMethods())
				if(!m.isSynthetic())
					linkType(m.getReturnType(), graph.node(prefix + m.getName() + "()", "Method", node, "method"), "returns");
		} catch(LinkageError e) {
			// a member names a class that is not there: keep what was found
		}
	}

	/** link a member to the class of its type (arrays: their element's), primitives left out */
	void linkType(Class<?> type, GraphNode member, String edgeType) {
		while(type.isArray())
			type = type.getComponentType();
		if(!type.isPrimitive())
			graph.node(type.getName(), type.isInterface() ? "Interface" : "Class", member, edgeType);
	}
}
