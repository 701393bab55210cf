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
	}

	Controller spacemouse(Path dir) throws Exception {
		Path file = dir.resolve("stick.txt");
		Files.writeString(file, "button0 1\nbutton1 0\nx 1\nz 3\ny 2\nrx 4\nrz 6\nry 5\n");
		System.setProperty("jinputstub.file", file.toString());
		HIDController.controllers = new ArrayList<HIDController>();
		return new StickEnvironment().getControllers()[0];
	}

	@Test
	void spacemouseComponentsGoToTheirSlots(@TempDir Path dir) throws Exception {
		Prefs.current.controllers = ".*";
		HIDController.initController(spacemouse(dir));
		HIDController hid = HIDController.controllers.get(0);
		hid.poll();
		// translation, rotation, button
		assertArrayEquals(new float[] { 1, 2, 3, 4, 5, 6, 1, 0 }, hid.vals);
	}

	@Test
	void onlyTheChosenControllersAreUsed(@TempDir Path dir) throws Exception {
		Prefs.current.controllers = "\\QMicrosoft SideWinder\\E";
		HIDController.initController(spacemouse(dir));
		assertTrue(HIDController.controllers.isEmpty());
	}
}
