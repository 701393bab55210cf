/*
 * Exercises a fresh VisMelfa in each test and closes its machine afterwards. The tests cover limb
 * angle wrapping and clamping, solving the arm for a handle point, moving through and editing
 * program steps, and bringing a step's pose, grip and outputs back. A saved script must rebuild
 * the same program when evaluated against a new arm.
 */
package org.velrador.vis.visnode;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.elvator.graph.Node;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector3f;
import org.velrador.util.FileUtils;
import org.velrador.util.Scripter;
import org.velrador.vis.VisClientScriptHelper;

class VisMelfaTest {

	VisMelfa melfa = new VisMelfa(new Node(0, "", "Melfa"), new Vector3f());

	@AfterEach
	void close() {
		// Only this test's own arm is closed here; the arm loaded from a script closes its machine
		// itself.
		melfa.machine.close();
	}

	@Test
	void setAngleWrapsIntoRangeAndClampsToNearerBound() {
		VisMelfa.Limb elbow = melfa.limbs[2]; // 0..90
		// 765 minus 720 gives 45, inside 0..90, so setAngle returns true.
		assertTrue(elbow.setAngle(45 + 720));
		assertEquals(45, elbow.angle, 1e-4);
		// -350 plus 360 gives 10.
		assertTrue(elbow.setAngle(-350));
		assertEquals(10, elbow.angle, 1e-4);
		// Out of range: clamped to 90 and setAngle returns false.
		assertFalse(elbow.setAngle(100));
		assertEquals(90, elbow.angle, 1e-4);
		assertFalse(elbow.setAngle(-10));
		assertEquals(0, elbow.angle, 1e-4);
		// the base keeps -150..30 while setting, its range stays -150..150
		assertFalse(melfa.limbs[0].setAngle(100));
		// 100 is above the setting range's end of 30, so it clamps there while amax keeps 150.
		assertEquals(30, melfa.limbs[0].angle, 1e-4);
		assertEquals(150, melfa.limbs[0].amax, 1e-4);
	}

	@Test
	void invertHandleReachesAPointInRangeAndStoresIt() {
		// wrist point 320 in front of the shoulder at its height
		melfa.ikHandle.position.set(0, 250, 550);
		melfa.invertHandle();
		// Shoulder, elbow and wrist angles must match within 0.05 degrees.
		assertEquals(-27.23, melfa.limbs[1].angle, .05);
		assertEquals(66.21, melfa.limbs[2].angle, .05);
		assertEquals(-38.98, melfa.limbs[3].angle, .05);
		assertFalse(melfa.limbs[2].limited);
		// The solved elbow angle is stored into the current step, index 0, at slot 2.
		assertEquals(melfa.limbs[2].angle, melfa.program.get(0)[2], 1e-4);
	}

	@Test
	void invertHandleLeavesTheArmForAPointTooNear() {
		melfa.ikHandle.position.set(0, 250, 330);
		melfa.invertHandle();
		assertTrue(melfa.limbs[2].limited);
		// For a point this close the elbow and shoulder keep their starting angles, the same 89
		// and -99 the saved first step shows.
		assertEquals(89, melfa.limbs[2].angle, 1e-4);
		assertEquals(-99, melfa.limbs[1].angle, 1e-4);
	}

	@Test
	void programStepsStayWithinTheProgram() {
		// "<" at step 0 stays at 0.
		melfa.menuAction("<");
		assertEquals(0, melfa.step);
		// "+" appends a step and moves onto it.
		melfa.menuAction("+");
		assertEquals(2, melfa.program.size());
		assertEquals(1, melfa.step);
		// ">" on the last step stays put.
		melfa.menuAction(">");
		assertEquals(1, melfa.step);
		// "DEL" removes the current step and moves back to 0.
		melfa.menuAction("DEL");
		assertEquals(1, melfa.program.size());
		assertEquals(0, melfa.step);
		// The last remaining step is not deleted, so the program never empties.
		melfa.menuAction("DEL");
		assertEquals(1, melfa.program.size());
	}

	@Test
	void recallAndReplayBringBackAStepsPoseGripAndOutputs() {
		melfa.menuAction("+");
		melfa.limbs[2].setAngle(40);
		melfa.digitalOut = 5;
		melfa.menuAction("GRIP");
		melfa.menuAction("<");
		// Going back sets the targets to step 0's values and clears the outputs and grip.
		assertEquals(89, melfa.limbs[2].targetAngle, 1e-4);
		assertEquals(0, melfa.digitalOut);
		assertFalse(melfa.gripTarget);
		melfa.menuAction(">");
		assertEquals(40, melfa.limbs[2].targetAngle, 1e-4);
		assertEquals(5, melfa.digitalOut);
		assertTrue(melfa.gripTarget);
		// as a loaded script does: the arm stays at step 1's pose
		melfa.step = 0;
		// recall sets both angle and targetAngle from the step.
		melfa.recall();
		assertEquals(89, melfa.limbs[2].angle, 1e-4);
		assertEquals(89, melfa.limbs[2].targetAngle, 1e-4);
		assertEquals(0, melfa.digitalOut);
	}

	@Test
	void savedScriptLoadsTheProgramBack() throws Exception {
		melfa.menuAction("+");
		melfa.limbs[2].setAngle(40);
		melfa.menuAction("GRIP");
		// The test reads the file under this name after save, then deletes it in finally.
		File f = FileUtils.getNextFreeFile("scripts/melfa.vs");
		try {
			melfa.save();
			String s = new String(Files.readAllBytes(f.toPath()));
			// The script binds r to the arm, clears its program and appends each step as seven
			// numbers; step 0 holds the starting pose.
			assertTrue(s.startsWith("r=root.findNode(VisMelfa);\nr.program.clear();r.append(-150.0,-99.0,89.0,89.0,89.0,0.0,0.0);\n"), s);
			assertTrue(s.endsWith("r.recall();\nr.updateMenu();"), s);

			VisRoot root = new VisRoot(null);
			VisMelfa loaded = new VisMelfa(new Node(0, "", "Melfa"), new Vector3f());
			root.add(loaded);
			// root is bound so the script's root.findNode finds the loaded arm.
			Scripter scripter = VisClientScriptHelper.getScripter(null);
			scripter.put("root", root);
			scripter.evaluate(s);
			loaded.machine.close();
			assertEquals(2, loaded.program.size());
			assertArrayEquals(melfa.program.get(1), loaded.program.get(1));
			// The GRIP pick is stored as 1 at index 5.
			assertEquals(1, loaded.program.get(1)[5]);
			assertEquals(-150, loaded.limbs[0].angle, 1e-4);
		} finally {
			f.delete();
		}
	}
}
