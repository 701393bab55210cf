package org.velrador.vis;

import java.io.File;

import org.velrador.util.Scripter;

/**
 * Runs the user's script for a key: Ctrl+H runs scripts/H.vs, a serial line "GO" scripts/GO.vs.
 */
public class ScriptRouter {

	VisClient client;

	/** Folder of the key scripts. */
	File dir = new File("scripts");

	public ScriptRouter(VisClient client) {
		this.client = client;
	}

	/**
	 * Runs the script bound to keyText with arg bound as "arg".
	 * @return true if there is such a script, so the key is consumed.
	 */
	public boolean dispatch(String keyText, Object arg) {
		File script = new File(dir, keyText + ".vs");
		// only plain names, a serial line must not reach files elsewhere
		if (keyText.length() == 0 || !script.getName().equals(keyText + ".vs") || !script.isFile())
			return false;

		Scripter scripter = VisClientScriptHelper.getScripter(client);
		scripter.put("arg", arg);
		scripter.source(script.getPath());
		return true;
	}
}
