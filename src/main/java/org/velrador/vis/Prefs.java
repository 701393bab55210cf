/*
 * Keeps one set of preference values and moves them between text and fields by reflection. load
 * starts from a clone of the defaults and passes the file's lines, unescaped, to parse, which
 * looks up each name as a public instance field and lets set convert the text. save writes every
 * such field back as one name=value line, escaping backslashes and line breaks so any value fits
 * on a line.
 */
package org.velrador.vis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * User preferences. Every public instance field is a preference: PrefsDialog shows them, save()
 * writes them as name=value lines, parse() reads such lines from the command line or the file.
 */
public class Prefs implements Cloneable {

	// switches
	public boolean debug = false;
	public boolean verbose = false;
	public boolean hud = true;
	public boolean map = false;
	public boolean structure = true;
	public boolean sound = true;
	public boolean osk = false;
	public boolean tooltips = true;
	public boolean udp = false;
	public boolean rs232 = false;
	public boolean screenshotupload = false;

	// numbers
	public int timeout = 10000;
	public int thumbpixels = 40000;

	// texts
	public String user = System.getProperty("user.name", "guest");
	public String language = "en";
	public String font = "SansSerif";
	public String controllers = ".*";
	/**
	 * Logger appends log.php directly to this, so the trailing slash is needed.
	 */
	public String baseURL = "http://localhost:8642/";
	/**
	 * ServerManager splits this at whitespace and starts it without a shell, so a quoted argument
	 * containing spaces is not kept together.
	 */
	public String server = "java -cp target/classes visserver.VisServer 8642";
	public String rs232port = "/dev/ttyS0";
	public String start = "";
	public String reset = "";
	public String pooldir = "";
	public String watchdir = System.getProperty("user.home");
	public String screenshotdir = System.getProperty("java.io.tmpdir");
	public String version = "1.0";

	/** Tooltip per field name. */
	public static Map<String, String> help = new HashMap<String, String>();
	static {
		help.put("debug", "print debug output");
		help.put("verbose", "print more about what is going on");
		help.put("hud", "show the head-up display over the scene");
		help.put("map", "show the map on the HUD");
		help.put("structure", "show the base plate and its structures");
		help.put("sound", "play sounds");
		help.put("osk", "show the on-screen keyboard");
		help.put("tooltips", "show these tooltips");
		help.put("udp", "show data received over UDP");
		help.put("rs232", "run key scripts from lines received on the serial port");
		help.put("screenshotupload", "upload screen shots to the vis/server");
		help.put("timeout", "network timeout in milliseconds, 0 waits forever");
		help.put("thumbpixels", "pixel count of video thumbnails");
		help.put("user", "user name sent to the vis/server log");
		help.put("language", "Accept-Language sent with web requests");
		help.put("font", "font family of the 3D texts");
		help.put("controllers", "regular expression of the input devices to use");
		help.put("baseURL", "address of the vis/server");
		help.put("server", "command that starts the vis/server, empty: none");
		help.put("rs232port", "serial port of the RS232 listener");
		help.put("start", "script run at start");
		help.put("reset", "script run at each reset");
		help.put("pooldir", "directory of the file pool, empty: none");
		help.put("watchdir", "directory the watched folder shows");
		help.put("screenshotdir", "directory screen shots are saved to");
		help.put("version", "revision of this client");
	}

	/** Where save() writes to and the start reads from; -Dvis.prefs=path moves it. */
	static File file = new File(System.getProperty("vis.prefs", "vis.prefs"));

	/**
	 * Must stay above current: static fields initialize in textual order and load clones defaults,
	 * so placed below, load would find it null.
	 */
	public static Prefs defaults = new Prefs();
	public static Prefs current = load(file);

	static Prefs load(File f) {
		Prefs p = defaults.clone();
		// A missing file is not an error; the result is just the defaults.
		if (!f.exists()) return p;
		try (BufferedReader r = new BufferedReader(new FileReader(f))) {
			List<String> lines = new ArrayList<String>();
			String s;
			// Only lines whose first character is # are comments; in name=value#x the # stays part
			// of the value.
			while ((s = r.readLine()) != null)
				if (s.length() > 0 && !s.startsWith("#"))
					lines.add(unescape(s));
			// parse reports and skips bad lines itself, so one bad line doesn't stop the rest.
			p.parse(lines.toArray(new String[0]));
		} catch (IOException e) {
			// parse runs only after every line is read, so a read error leaves the result at the
			// plain defaults.
			System.out.println("Prefs: could not read " + f + ": " + e);
		}
		return p;
	}

	/** Undoes save()'s escapes of line breaks and backslashes. */
	static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// An escaped n becomes a line break and any other escaped char stands for itself:
			// saved a\\nb gives back a\nb, escaped t gives plain t, a lone trailing backslash is
			// kept.
			if (c == '\\' && i + 1 < s.length()) c = s.charAt(++i) == 'n' ? '\n' : s.charAt(i);
			b.append(c);
		}
		return b.toString();
	}

	/** The preference fields: public and not static. */
	static List<Field> fields() {
		List<Field> r = new ArrayList<Field>();
		// getFields returns fields in no particular order, so the order of lines save writes is
		// not fixed.
		for (Field f : Prefs.class.getFields())
			if (!Modifier.isStatic(f.getModifiers())) r.add(f);
		return r;
	}

	public Object get(Field f) {
		try {
			return f.get(this);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** Sets a field; a String is converted to the field's type (NumberFormatException if it is no number). */
	public void set(Field f, Object value) {
		// Strings for String fields and non-String values pass unchanged; Field.set throws
		// IllegalArgumentException on a wrong type, which parse catches.
		if (value instanceof String && f.getType() != String.class) {
			String s = ((String) value).trim();
			// NumberFormatException is an IllegalArgumentException, so parse reports it as a bad
			// value.
			if (f.getType() == int.class) value = Integer.parseInt(s);
			else if (f.getType() == boolean.class) {
				// Stricter than Boolean.parseBoolean alone, which would turn "yes" or a typo into
				// false without a word.
				if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false"))
					throw new IllegalArgumentException("not true or false: " + s);
				value = Boolean.parseBoolean(s);
			}
		}
		try {
			f.set(this, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** Reads name=value pairs; unknown names and bad values are reported and skipped. */
	public void parse(String[] args) {
		for (String a : args) {
			int eq = a.indexOf('=');
			try {
				if (eq < 0) throw new IllegalArgumentException("no name=value");
				// Only the name is trimmed; a String field keeps spaces around its value, while
				// set trims for int and boolean.
				Field f = Prefs.class.getField(a.substring(0, eq).trim());
				// Public static fields such as current or help are treated as unknown, so a line
				// can't overwrite them.
				if (Modifier.isStatic(f.getModifiers())) throw new NoSuchFieldException();
				set(f, a.substring(eq + 1));
			} catch (NoSuchFieldException e) {
				System.out.println("Prefs: no preference " + a.substring(0, eq) + ", ignored.");
			} catch (IllegalArgumentException e) {
				System.out.println("Prefs: bad value " + a + " (" + e.getMessage() + "), ignored.");
			}
		}
	}

	public void save() {
		// Always writes the shared static file, whichever instance saves, replacing its old
		// content.
		try (PrintWriter w = new PrintWriter(new FileWriter(file))) {
			w.println("# vis/client preferences, name=value");
			for (Field f : fields())
				w.println(f.getName() + "=" + String.valueOf(get(f)).replace("\\", "\\\\").replace("\n", "\\n"));
			System.out.println("Prefs saved to " + file);
		} catch (IOException e) {
			System.out.println("Prefs: could not save " + file + ": " + e);
		}
	}

	@Override
	public Prefs clone() {
		try {
			// A shallow copy is enough: every preference is a primitive or an immutable String.
			return (Prefs) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Saves the preferences at exit. */
	public static void addShutdownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread("save prefs") {
			public void run() {
				// Saves current at JVM exit, so changes reach the file without an explicit save.
				current.save();
			}
		});
	}
}
