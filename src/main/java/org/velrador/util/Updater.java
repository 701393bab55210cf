package org.velrador.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.velrador.vis.Prefs;

/**
 * Auto update: asks the vis/server (baseURL+"update.php") which files it offers, and fetches
 * each one that is newer on the server (baseURL+"files/"+path) than in the working directory.
 */
public class Updater extends Thread {

	/** How long a refused connection is tried again: the vis/server may still be starting. */
	static int WAIT = 10000;

	public Updater() {
		super("auto update");
		setDaemon(true);
	}

	public void run() {
		String base = Prefs.current.baseURL;
		List<String> paths;
		try {
			paths = list(new URL(base + "update.php"));
		} catch (IOException e) {
			System.out.println("auto update: vis/server " + base + " not reachable (" + e + ")");
			return;
		}
		int n = 0;
		for (String path : paths) {
			// only plain relative paths below the working directory
			if (path.length() == 0 || path.contains("..") || new File(path).isAbsolute()) continue;
			try {
				URL url = new URL(base + "files/" + path.replace(" ", "%20"));
				File file = new File(path);
				if (HTTPUtils.getLastModified(url) > file.lastModified()) {
					if (file.getParentFile() != null) file.getParentFile().mkdirs();
					HTTPUtils.download(url, file);
					n++;
				}
			} catch (IOException e) {
				System.out.println("auto update: " + path + " failed: " + e);
			}
		}
		System.out.println("auto update: " + n + " of " + paths.size() + " files updated.");
	}

	static List<String> list(URL url) throws IOException {
		long end = System.currentTimeMillis() + WAIT;
		while (true) try {
			BufferedReader r = HTTPUtils.connect(url, true);
			List<String> paths = new ArrayList<String>();
			String s;
			while ((s = r.readLine()) != null)
				paths.add(s.trim());
			r.close();
			return paths;
		} catch (ConnectException e) {
			if (System.currentTimeMillis() > end) throw e;
			Sleeper.sleep(1000);
		}
	}
}
