/*
 * Checks small behaviours of several node kinds: a node without children centres on its origin,
 * and a keycloud spreads two children apart in one render. It also checks that a reactor drops a
 * neutron at x = -5, and that VisPs lists processes when one command line is 70000 characters
 * long.
 */
package org.velrador.vis.visnode;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import org.elvator.graph.Node;
import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector3f;

class VisNodeTest {

	/**
	 * An anonymous node with no graph node and an empty renderSelf.
	 */
	static VisNode plain() {
		return new VisNode(null, new Vector3f()) {
			void renderSelf() {}
		};
	}

	@Test
	void centerOfNoChildrenIsMyOrigin() {
		assertEquals(new Vector3f(), plain().center());
	}

	@Test
	void keycloudSpreadsAFewChildren() {
		VisKeycloud k = new VisKeycloud(null, new Vector3f());
		k.add(plain());
		k.add(plain());
		k.renderSelf();
		// The two children must end more than one unit apart.
		assertTrue(Vector3f.sub(k.children.get(0).position, k.children.get(1).position, null).length() > 1);
	}

	@Test
	void reactorLosesNeutronsThatLeaveTheGrid() {
		VisReactor r = new VisReactor(null, new Vector3f());
		VisReactor.Neutron n = r.new Neutron(new Vector3f(-5, 0, 0));
		r.neutrons.add(n);
		r.updateNeutrons();
		assertFalse(r.neutrons.contains(n));
	}

	@Test
	void psReadsAListLongerThanAPipeHolds() throws Exception {
		// The long string is the shell's $0, so it sits in the process list, and sleep keeps the
		// process alive for the test.
		Process p = new ProcessBuilder("sh", "-c", "sleep 30; :", "x".repeat(70000)).start();
		try {
			VisPs ps = new VisPs(new Node(0, "", "Ps"), new Vector3f());
			ps.running = false;
			// A stalled read fails the test after 20 s instead of hanging.
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
				synchronized (ps) {
					ps.profile();
				}
			});
			assertFalse(ps.node.children.isEmpty());
		} finally {
			// Ends the sleeping shell even if the test fails.
			p.destroy();
		}
	}
}
