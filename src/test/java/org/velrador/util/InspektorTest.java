/*
 * Has Inspektor read a small class by reflection into a Graph. The test checks the interface,
 * field, method and class nodes it adds, the edge from an array field to its element type, and
 * which classes it offers next.
 */
package org.velrador.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.elvator.graph.Edge;
import org.elvator.graph.Graph;
import org.junit.jupiter.api.Test;

class InspektorTest {

	static class Small implements Runnable {
		int count;
		String[] names;
		public void run() {}
	}

	@Test
	void inspectAddsInterfacesFieldsAndMethods() {
		Graph g = new Graph();
		Inspektor in = new Inspektor(g);
		String name = Small.class.getName();
		g.node(name, "Class");
		assertEquals(List.of(name), in.fetchNewClasses());

		in.inspect(name);
		// Nodes are looked up by the hash of their text and type joined by a space.
		assertTrue(g.nodes.containsKey(("java.lang.Runnable Interface").hashCode()));
		assertTrue(g.nodes.containsKey(("Small.count Field").hashCode()));
		assertTrue(g.nodes.containsKey(("Small.run() Method").hashCode()));
		// the type of an array field is its element's class
		assertTrue(g.nodes.containsKey(("java.lang.String Class").hashCode()));
		// The int field adds no class node for int.
		assertFalse(g.nodes.containsKey(("int Class").hashCode()));
		boolean linked = false;
		for (Edge e : g.edges)
			linked |= e.from.text.equals("Small.names") && e.to.text.equals(name);
		assertTrue(linked);

		List<String> next = in.fetchNewClasses();
		assertTrue(next.contains("java.lang.String"));
		assertTrue(next.contains("java.lang.Runnable"));
		// The class already inspected is not offered again, while the classes it refers to are.
		assertFalse(next.contains(name));
	}

	@Test
	void inspectOfAMissingClassAddsNothing() {
		Graph g = new Graph();
		new Inspektor(g).inspect("no.such.Clazz");
		// An unknown class name leaves the graph empty.
		assertTrue(g.nodes.isEmpty());
	}
}
