/*
 * Builds a map from class names to the source lines of each .java file under the working
 * directory, then on its own thread keeps sampling the stacks of all threads and emits the source
 * line behind each frame. Each line goes to UdpListener.send with the given ip, or to standard
 * output when ip is null. Timestamps in lastTraces limit each frame to one emission per freshness
 * milliseconds.
 */
package org.velrador.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CodePump extends Thread {
	String ip;
	int freshness;

	HashMap<String, List<String>> classToCode;
	/**
	 * Keyed by thread-name hash XOR class-name hash XOR line number, and holds the last emission
	 * time in milliseconds.
	 */
	HashMap<Integer, java.lang.Long> lastTraces = new HashMap();

	public CodePump(String ip, int freshness) {
		classToCode = new HashMap();

		recurseCode(new File("."));

		this.ip = ip;
		this.freshness = freshness; // time to back off in milliseconds
		// The source map and both fields are filled in before the thread starts, so the first
		// profile() call sees them.
		start();
	}

	void recurseCode(File dir) {
		if (dir.isFile() && dir.getName().endsWith(".java")) {
			parseCode(dir);
		}
		if (dir.isDirectory()) {
			File[] contents = dir.listFiles();
			// listFiles returns null for a directory that cannot be read.
			if (contents != null)
				for (File c : contents)
					recurseCode(c);
		}
	}

	void parseCode(File file) {
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			List<String> lines = new ArrayList();
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
			// Paths from new File(".") begin with "./", which is cut off;
			// "./org/velrador/util/Counter.java" becomes "org.velrador.util.Counter" once ".java" (5
			// chars) is dropped.
			String path = file.getPath().substring(2);
			String javaclass = path.substring(0, path.length() - 5).replace("/", ".");
			classToCode.put(javaclass, lines);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void profile() {
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			int tid = entry.getKey().getName().hashCode();
			StackTraceElement[] elem = entry.getValue();
			long time = System.currentTimeMillis();
			for (StackTraceElement e : elem) {
				String eclass = e.getClassName();
				int eline = e.getLineNumber();
				int eid = tid ^ eclass.hashCode() ^ eline;
				Long lasttrace = lastTraces.get(eid);
				// With freshness 500, a frame emitted at time 1000 is skipped until the clock
				// reaches 1500.
				if ((lasttrace == null) || (lasttrace <= (time - freshness))) {
					lastTraces.put(eid, time);

					List<String> code = classToCode.get(eclass);
					// stack trace line numbers start at 1, the list index at 0
					int index = eline - 1;
					if (code != null && index >= 0 && index < code.size()) {
						if (ip != null) {
							UdpListener.send(ip, code.get(index) + "\n");
						} else {
							System.out.println(code.get(index));
						}
					}
				}
			}
		}
	}

	public void run() {
		while (true) {
			profile();
		}
	}

}
