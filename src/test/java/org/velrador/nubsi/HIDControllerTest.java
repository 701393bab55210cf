/*
 * Builds HIDControllers from a stub JInput environment that reads its components from a temporary
 * text file. The tests check which value slot each component lands in, and that the controllers
 * preference filters controllers by name. Each test replaces the static controller list, and the
 * method after each test restores the preference and clears the stub's system properties.
 */
package org.velrador.nubsi;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import jinputstub.StickEnvironment;
import net.java.games.input.Controller;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velrador.vis.Prefs;

class HIDControllerTest {

	String controllers = Prefs.current.controllers;

	@AfterEach
	void restore() {
		Prefs.current.controllers = controllers;
		System.clearProperty("jinputstub.file");
		System.clearProperty("jinputstub.name");
	}

	Controller spacemouse(Path dir) throws Exception {
		// Each line gives a component and its value. The components are listed out of order, and
		// each value marks the slot it is expected in.
		return stick(dir, "button0 1\nbutton1 0\nx 1\nz 3\ny 2\nrx 4\nrz 6\nry 5\n");
	}

	Controller stick(Path dir, String components) throws Exception {
		Path file = dir.resolve("stick.txt");
		Files.writeString(file, components);
		System.setProperty("jinputstub.file", file.toString());
		// The controller list is static, so a fresh list keeps out controllers left over from
		// earlier tests.
		HIDController.controllers = new ArrayList<HIDController>();
		return new StickEnvironment().getControllers()[0];
	}

	@Test
	void spacemouseComponentsGoToTheirSlots(@TempDir Path dir) throws Exception {
		// The preference is a regular expression matched against controller names, and .* accepts
		// every name.
		Prefs.current.controllers = ".*";
		HIDController.initController(spacemouse(dir));
		HIDController hid = HIDController.controllers.get(0);
		hid.poll();
		// translation, rotation, button
		assertArrayEquals(new float[] { 1, 2, 3, 4, 5, 6, 1, 0 }, hid.vals);
	}

	@Test
	void aJoystickWithMoreComponentsThanItsMapIsUsed(@TempDir Path dir) throws Exception {
		Prefs.current.controllers = ".*";
		System.setProperty("jinputstub.name", "Microsoft SideWinder Precision Pro");
		// Under this name the map puts y before x, so the expected values start 2, 1.
		HIDController.initController(stick(dir, "x 1\ny 2\nz 3\nrz 4\nslider 5\nbutton0 1\nbutton1 1\n"));
		HIDController hid = HIDController.controllers.get(0);
		hid.poll();
		// the components past the six mapped ones are left out
		assertArrayEquals(new float[] { 2, 1, 3, 4, 5, 1, 0, 0 }, hid.vals);
	}

	@Test
	void onlyTheChosenControllersAreUsed(@TempDir Path dir) throws Exception {
		Prefs.current.controllers = "\\QMicrosoft SideWinder\\E";
		HIDController.initController(spacemouse(dir));
		// Without the name property the stub controller does not match the SideWinder pattern, so
		// no controller is kept.
		assertTrue(HIDController.controllers.isEmpty());
	}
}
