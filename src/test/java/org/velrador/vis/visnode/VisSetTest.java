/*
 * Checks that update keeps one visual member per graph node, keyed by node id, and one edge per
 * link. Members of removed nodes go, new nodes are created near their parent, and existing members
 * keep their identity.
 */
package org.velrador.vis.visnode;

import static org.junit.jupiter.api.Assertions.*;

import org.elvator.graph.Graph;
import org.elvator.graph.Node;
import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector3f;

class VisSetTest {

	/** a set of plain nodes, as VisPs and VisJava make their own */
	VisSet set = new VisSet(new Node(0, "", "Set"), new Vector3f()) {
		// Plain nodes with an empty renderSelf, so no drawing is needed.
		VisNode create(Node n, Vector3f p) {
			return new VisNode(n, p) {
				void renderSelf() {}
			};
		}
	};

	@Test
	void updateAddsNewNodesAndRemovesGoneOnes() {
		Node root = new Node(1, "root", "Dir"), a = new Node(2, "a", "File"), b = new Node(3, "b", "File");
		root.add(a);
		root.add(b);
		set.update(root);
		// root, a and b give three members and two parent-child edges.
		assertEquals(3, set.children.size());
		assertEquals(2, set.edges.size());
		// Members are looked up by node id; 2 is a.
		VisNode kept = set.members.get(2);

		root.children.remove(b);
		a.add(new Node(4, "c", "File"));
		set.update(root);
		assertEquals(3, set.children.size());
		assertSame(kept, set.members.get(2));
		// b's id 3 is gone after b left the tree.
		assertNull(set.members.get(3));
		// a new node starts beside its parent
		assertTrue(Vector3f.sub(set.members.get(4).position, kept.position, null).length() < set.distance);
	}

	@Test
	void updateShowsTheEdgesOfAGraph() {
		Graph g = new Graph();
		// x links to y, while z stands alone, giving three nodes and one edge.
		g.node("x", "Class", g.node("y", "Class"), "extends");
		g.node("z", "Class");
		set.update(g);
		assertEquals(3, set.children.size());
		assertEquals(1, set.edges.size());
	}
}
