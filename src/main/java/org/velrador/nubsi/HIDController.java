/*
 * Finds input devices through JInput and builds one HIDController for each device whose name
 * matches both the preference pattern and a known model, pairing it with a ViewController. The
 * static applyAll methods first rebuild the list when the controllers preference changes, then
 * apply each controller to a viewpoint or node. Each constructor adds itself to the static list,
 * so the list must be reset before initController runs.
 */
package org.velrador.nubsi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;

import org.velrador.vis.MouseViewpoint;
import org.velrador.vis.Prefs;
import org.velrador.vis.visnode.VisNode;

public class HIDController {

	public static List<HIDController> controllers;

	public static Controller[] getControllers() {
		return ControllerEnvironment.getDefaultEnvironment().getControllers();
	}

	/**
	 * Each map pairs device components, in enumeration order, with slots in vals; the OS check
	 * picks a different layout or scale for the same model.
	 */
	static void initController(Controller c) {

		if (Prefs.current.verbose) System.out.println(
				"HID used: " + c.getName());

		String hidName = c.getName();

		// Devices whose name fails the configured pattern get no controller.
		if (!hidName.matches(Prefs.current.controllers))
			return;

		if (hidName.matches("3Dconnexion.*")) {
			new HIDController(c, new int[] { 6, 7, 0, 2, 1,
					3, 5, 4 }, new SpacemouseController(1.0f));

		} else if (hidName.matches("Space.*")) {
			if (System.getProperty("os.name").equals("Mac OS X")) {
				// OS X Spacemouse usb driver format
				new HIDController(c, new int[] { 0, 2, 1, 3,
						5, 4, 6, 7 }, new SpacemouseController(
						250.0f));
			} else {
				// Spacemouse usb format on other systems
				new HIDController(c, new int[] { 6, 7, 1, 2,
						0, 4, 5, 3 }, new SpacemouseController(1.0f));

			}
		} else if (hidName.matches("Microsoft Microsoft SideWinder.*")) {

			new HIDController(c,
					new int[] { 0, 1, 2, 3, 4, 5 }, new AirplaneController(
							1.0f));

		} else if (hidName.matches("Microsoft SideWinder.*")) {

			if (System.getProperty("os.name").equals("Mac OS X")) {

				new HIDController(c,
						new int[] { 0, 1, 2, 3, 4, 5 }, new AirplaneController(
								0.2f));
			} else {
				new HIDController(c,
						new int[] { 1, 0, 2, 3, 4, 5 }, new AirplaneController(
								0.2f));

			}
		} else if (hidName.matches("ThinkPad HDAPS joystick.*")) {
			System.out.println("hdaps joystick");
			new HIDController(c, new int[] { 0, 1 },
					new ObjectController(3.0f));
		}
	}

	static String currentControllers;

	/**
	 * Initialize all detected and mapped Controllers
	 */
	static void initControllers() {
		
		// Compares references, not contents, so a new preference string with equal text still
		// triggers a rebuild.
		if (currentControllers == Prefs.current.controllers) // check if pref was changed 
			return;
		
		// Replaced before scanning because every constructor adds itself to this list.
		controllers = new ArrayList<HIDController>();

		for (Controller c : getControllers()) {
			initController(c);
		}
		
		currentControllers = Prefs.current.controllers;
	}

	public static void applyAll(VisNode node) {
		initControllers();

		for (HIDController c : controllers) {
			c.apply(node);
		}
	}

	public static void applyAll(MouseViewpoint vp) {
		initControllers();

		for (HIDController c : controllers) {
			c.apply(vp);
		}
	}

	// ---------------------------------------------------------------------------------

	int[] map = null;
	ViewController viewController;

	final int DELAY = 100;

	private HashMap<Component, Integer> mapping = new HashMap<Component, Integer>();

	/**
	 * Holds the latest reading per slot; map entries index into it, so they must lie within 0 to
	 * 7.
	 */
	float[] vals = new float[8];

	public Controller hid = null;

	private HIDController(Controller hid, int[] map, ViewController viewController) {

		this.viewController = viewController;
		this.hid = hid;
		this.map = map;

		int n = 0;

		for (Component comp : hid.getComponents()) {
			// Components past the end of the map are not mapped, so poll ignores them.
			if (n == map.length)
				break;
			System.out.println(map[n] + " -> " + comp.getName() + ":"
					+ comp.getIdentifier().getName());
			// The nth component gets map[n] as its slot, e.g. map {0, 2, 1, ...} sends the second
			// component to vals[2].
			mapping.put(comp, map[n++]);
		}
		System.out.println("HID used: " + hid.getName());

		controllers.add(this);
	}

	/**
	 * Reads the device, then copies each mapped component's value into its slot; unmapped
	 * components and negative slots are skipped, so those slots keep their previous value.
	 */
	void poll() {
		hid.poll();

		for (Component comp : hid.getComponents()) {
			if (mapping.get(comp) != null) {
				int i = mapping.get(comp);
				if (i > -1)
					vals[i] = comp.getPollData();
			}
		}
	}


	public boolean isReady() {
		return (hid != null);
	}

	public void apply(MouseViewpoint vp) {
		if (hid == null) return;
		poll();
		viewController.apply(vals, vp);
	}
	
	
	/**
	 * Unlike the viewpoint overload this does not poll, so it uses values left by the last
	 * viewpoint apply.
	 */
	public void apply(VisNode node) {
		if (hid == null) return;
		viewController.apply(vals, node);
	}

	

}
