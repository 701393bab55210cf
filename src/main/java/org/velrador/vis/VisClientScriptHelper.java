/*
 * Creates Scripter instances: getScripter makes a new one for each call, and install binds the
 * client objects, then evaluates the import preamble.
 */
package org.velrador.vis;

import org.elvator.gl.GLUtil;
import org.velrador.util.Scripter;

public class VisClientScriptHelper {
	/**
	 * This defines print only when the script engine lacks it.
	 */
	static String inits =
		"importClass(org.elvator.graph.Node); " +
		"importClass(org.elvator.graph.Edge); " +
		"importClass(org.lwjgl.util.vector.Vector3f); " +
		"importClass(org.lwjgl.util.Color); " +
		"importPackage(org.velrador.vis.visnode); " +
		"if((typeof print)==\"undefined\") function print(msg){java.lang.System.out.println(msg);}" +
		"";
		
	/**
	 * With a null client only the preamble runs. The bindings capture root and mouseViewpoint as
	 * they are at that moment, so after reset() replaces them, a scripter made earlier still
	 * refers to the old objects.
	 */
	static void install(Scripter scripter, VisClient client){		
		if (client!=null) {			
			scripter.put("client", client); // client
			scripter.put("root"  , client.root); // root node
			scripter.put("vp", client.mouseViewpoint); // current viewpoint
			
			scripter.put("prefs", Prefs.current);
			
			scripter.put("glutil", new GLUtil());
			scripter.put("stats",Stats.current);
		}
		
		scripter.evaluate(inits);
	}
	
	public static Scripter getScripter(VisClient client) {
		Scripter scripter = new Scripter();
		install(scripter,client);
		return scripter;
	}

}
