package jinputstub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.java.games.input.AbstractComponent;
import net.java.games.input.AbstractController;
import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.Event;

/*
 * Stand-in for a real input device (a 3Dconnexion space mouse, a joystick): a JInput plug-in,
 * loaded with -Djinput.plugins=jinputstub.StickEnvironment, offering one controller whose
 * component values are read from a text file at each poll.
 *
 * The stick file (-Djinputstub.file=path, default stick.txt in the temp dir) holds one component
 * a line, "name value", in the device's component order; '#' starts a comment. Names beginning
 * with "button" are buttons, the others axes. The components are the names the file holds when
 * the controllers are first listed (a missing file is written then, with a space mouse's eight
 * components); later only the values are read, a missing name reads 0.
 * -Djinputstub.name=... names the controller; the default "3Dconnexion SpaceNavigator" is mapped
 * by HIDController to a SpacemouseController ("ThinkPad HDAPS joystick" with the two axes x and y
 * gives an ObjectController).
 */
public class StickEnvironment extends ControllerEnvironment {

	static final String SPACEMOUSE = "# stand-in space mouse: \"name value\" a line, in the device's order\n"
			+ "button0 0\nbutton1 0\nx 0\nz 0\ny 0\nrx 0\nrz 0\nry 0\n";

	Controller[] controllers;

	public StickEnvironment() {
		File file = new File(System.getProperty("jinputstub.file",
				new File(System.getProperty("java.io.tmpdir"), "stick.txt").getPath()));
		try {
			if (!file.exists())
				Files.write(file.toPath(), SPACEMOUSE.getBytes("UTF-8"));
			controllers = new Controller[] {
					new Stick(System.getProperty("jinputstub.name", "3Dconnexion SpaceNavigator"), file) };
		} catch (IOException e) {
			System.out.println("stick file " + file + ": " + e);
			controllers = new Controller[0];
		}
	}

	public Controller[] getControllers() {
		return controllers;
	}

	public boolean isSupported() {
		return true;
	}

	/** Each non-comment line of the file as {name, value}. */
	static List<String[]> read(File file) throws IOException {
		List<String[]> lines = new ArrayList<String[]>();
		for (String line : Files.readAllLines(file.toPath())) {
			String[] s = line.replaceAll("#.*", "").trim().split("\\s+");
			if (s[0].length() > 0)
				lines.add(s);
		}
		return lines;
	}

	static Component[] components(File file) throws IOException {
		List<Component> components = new ArrayList<Component>();
		for (String[] line : read(file)) {
			String name = line[0];
			components.add(new Value(name, name.startsWith("button") ? new Component.Identifier.Button(name)
					: new Component.Identifier.Axis(name) {}));
		}
		return components.toArray(new Component[0]);
	}

	static class Stick extends AbstractController {

		File file;

		Stick(String name, File file) throws IOException {
			super(name, components(file), new Controller[0], new net.java.games.input.Rumbler[0]);
			this.file = file;
		}

		/** Reads the values of all components; an unreadable file reads as all 0 (stick let go). */
		protected void pollDevice() {
			List<String[]> lines;
			try {
				lines = read(file);
			} catch (IOException e) {
				lines = new ArrayList<String[]>();
			}
			for (Component c : getComponents()) {
				Value v = (Value) c;
				v.value = 0;
				for (String[] line : lines)
					if (line[0].equals(v.getName()) && line.length > 1)
						try {
							v.value = Float.parseFloat(line[1]);
						} catch (NumberFormatException e) {
							// a half written value: 0 until the next poll
						}
			}
		}

		protected boolean getNextDeviceEvent(Event event) {
			return false;
		}
	}

	static class Value extends AbstractComponent {

		float value;

		Value(String name, Component.Identifier id) {
			super(name, id);
		}

		public boolean isRelative() {
			return false;
		}

		protected float poll() {
			return value;
		}
	}
}
