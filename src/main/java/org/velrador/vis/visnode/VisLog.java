package org.velrador.vis.visnode;

import static org.lwjgl.opengl.GL11.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.elvator.gl.GLTextPanel;
import org.velrador.util.HTTPUtils;
import org.velrador.util.Sleeper;
import org.velrador.vis.Prefs;
import org.lwjgl.util.vector.Vector3f;

/**
 * Shows the latest entries of the vis/server log (baseURL+"log.php"), fetched every few seconds
 * on a background thread, one text line per entry, the newest at the bottom.
 */
public class VisLog extends VisNode implements Runnable {

	static int PERIOD = 5000;

	/** Latest entries, one a line, replaced as a whole by the fetching thread. */
	String text = "";
	String shown;
	GLTextPanel panel;
	boolean running, failed;

	public VisLog() {
		// left of the structure's centre, towards the start view
		super(null, new Vector3f(-200, 90, 0));
		radius = 200;
	}

	public void run() {
		while (running) {
			fetch();
			Sleeper.sleep(PERIOD);
		}
	}

	void fetch() {
		try {
			BufferedReader r = HTTPUtils.connect(new URL(Prefs.current.baseURL + "log.php"), true);
			List<String> l = new ArrayList<String>();
			String s;
			while ((s = r.readLine()) != null)
				if (s.length() > 0) l.add(s);
			r.close();
			text = String.join("\n", l);
			failed = false;
		} catch (IOException e) {
			// one line per outage
			if (!failed) System.out.println("VisLog: " + Prefs.current.baseURL + "log.php failed: " + e);
			failed = true;
		}
	}

	void killSelf() {
		running = false;
	}

	void renderSelf() {
		// The thread starts on the first render, like VisDir's.
		if (!running) {
			running = true;
			Thread t = new Thread(this, "VisLogThread");
			t.setDaemon(true);
			t.start();
		}
		String t = text;
		if (!t.equals(shown)) {
			panel = new GLTextPanel(t, 0, 0);
			shown = t;
		}
		// top left corner at my position, upright letters readable from afar
		glPushMatrix();
		glScalef(2.5f, 5, 1);
		glTranslatef(0, -panel.h, 0);
		glColor4f(0.65f, 0.8f, 0.65f, 0.9f);
		panel.render();
		glPopMatrix();
	}
}
