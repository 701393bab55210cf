package org.velrador.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Runs JavaScript (Rhino) in one scope that keeps its variables between calls.
 * Any thread may call it: each call enters a Rhino context for its own thread.
 */
public class Scripter {

	/** Top level with importClass/importPackage and the java, org... packages. */
	ImporterTopLevel scope;

	public Scripter() {
		Context cx = enter();
		try {
			scope = new ImporterTopLevel(cx);
			// source(file) for scripts, e.g. a saved scene typed into the shell
			scope.defineProperty("source", new BaseFunction() {
				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
					return Context.javaToJS(source(Context.toString(args.length > 0 ? args[0] : null)), scope);
				}
			}, ScriptableObject.DONTENUM);
		} finally {
			Context.exit();
		}
	}

	/** Enters (or re-enters) the context of the calling thread. */
	static Context enter() {
		Context cx = ContextFactory.getGlobal().enterContext();
		cx.setLanguageVersion(Context.VERSION_ES6);
		return cx;
	}

	/** Binds a java object to a script variable. */
	public void put(String name, Object value) {
		enter();
		try {
			ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope));
		} finally {
			Context.exit();
		}
	}

	/**
	 * Runs the script and returns its value as a java object (null for undefined).
	 * A script error is reported and gives null.
	 */
	public Object evaluate(String script) {
		return run(script, "script");
	}

	/** Runs a script file, see evaluate. */
	public Object source(String file) {
		String script;
		try {
			script = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			report("Cannot read script " + file + ": " + e);
			return null;
		}
		return run(script, file);
	}

	synchronized Object run(String script, String name) {
		Context cx = enter();
		try {
			return toJava(cx.evaluateString(scope, script, name, 1, null));
		} catch (RhinoException e) {
			report(name + ":" + e.lineNumber() + ": " + e.details()
					+ (e.lineSource() != null ? "\n  " + e.lineSource() : ""));
			return null;
		} finally {
			Context.exit();
		}
	}

	static Object toJava(Object o) {
		if (o instanceof Wrapper)
			return ((Wrapper) o).unwrap();
		if (o instanceof Undefined)
			return null;
		if (o instanceof CharSequence) // also Rhino's ConsString
			return o.toString();
		return o;
	}

	/** Tells the user of a script error. */
	protected void report(String error) {
		System.out.println(error);
	}

	/** Makes s safe to write between '...' in a script. */
	public static String escape(String s) {
		if (s == null)
			return "";
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '\\': b.append("\\\\"); break;
			case '\'': b.append("\\'"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			case '\u2028': b.append("\\u2028"); break;
			case '\u2029': b.append("\\u2029"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
