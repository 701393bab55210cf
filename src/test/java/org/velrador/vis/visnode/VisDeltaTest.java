/*
 * Checks that the delta kinematics round-trips: inputs 10, 20 and 30 go forward to a point and
 * back within 0.01, while an unreachable point gives status -1.
 */
package org.velrador.vis.visnode;

import static org.junit.jupiter.api.Assertions.*;

import org.elvator.graph.Node;
import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector3f;

class VisDeltaTest {

	VisDelta delta = new VisDelta(new Node(0, "", "Delta"), new Vector3f());
	/**
	 * JUnit makes a new instance for each test method, so these outputs start fresh in each test.
	 */
	VisDelta.FloatRef a = delta.new FloatRef(), b = delta.new FloatRef(), c = delta.new FloatRef();

	@Test
	void inverseSolvesThePointTheForwardKinematicsGives() {
		VisDelta.FloatRef x = delta.new FloatRef(), y = delta.new FloatRef(), z = delta.new FloatRef();
		assertEquals(0, delta.delta_calcForward(10, 20, 30, x, y, z));
		assertEquals(0, delta.delta_calcInverse(x.value, y.value, z.value, a, b, c));
		assertEquals(10, a.value, .01);
		assertEquals(20, b.value, .01);
		assertEquals(30, c.value, .01);
	}

	@Test
	void inverseRejectsAPointOutOfReach() {
		// The rejected call must leave a where it was, so its value still reads 0.
		assertEquals(-1, delta.delta_calcInverse(0, 0, -1000, a, b, c));
		assertEquals(0, a.value);
	}
}
