/*
 * Dumps a graph with one keyword node and two text nodes to a string, reads it back, and compares
 * the texts, the types and the number of edges.
 */
package org.elvator.graph;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

class GraphTest {

	@Test
	void dumpReloadsTextsWithNewlinesTabsOrNone() throws Exception {
		Graph g = new Graph();
		GraphNode a = g.node("two\nlines", "keyword");
		g.node("a\tb", "text", a, "contains");
		g.node("", "text", a, "contains");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		g.dump(new PrintStream(out));

		Graph h = new Graph(new BufferedReader(new StringReader(out.toString())), true);
		// A newline survives the round trip, a tab comes back as a space, and an empty text stays
		// empty.
		assertEquals(List.of("two\nlines", "a b", ""), h.nodesList.stream().map(n -> n.text).toList());
		assertEquals(List.of("keyword", "text", "text"), h.nodesList.stream().map(n -> n.type).toList());
		assertEquals(2, h.edges.size());
	}
}
