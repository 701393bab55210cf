package org.velrador.vis;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Starts the vis/server with the command in Prefs.current.server (empty: nothing to start), from
 * the working directory, and starts it again whenever it ends while the client runs. A server
 * that already answers at baseURL is left alone. The server is destroyed when the JVM exits.
 */
public class ServerManager extends Thread {

	Process process;
	boolean stopped;

	public ServerManager() {
		super("vis/server manager");
		setDaemon(true);
	}

	public void run() {
		String cmd = Prefs.current.server.trim();
		if (cmd.length() == 0) return;

		Runtime.getRuntime().addShutdownHook(new Thread("stop vis/server") {
			public void run() {
				stopServer();
			}
		});

		boolean told = false;
		while (!stopped) {
			if (answers()) {
				if (!told) System.out.println("vis/server already running at " + Prefs.current.baseURL);
				told = true;
			} else try {
				synchronized (this) {
					if (stopped) return;
					process = new ProcessBuilder(cmd.split("\\s+"))
							.redirectOutput(ProcessBuilder.Redirect.INHERIT)
							.redirectError(ProcessBuilder.Redirect.INHERIT).start();
				}
				System.out.println("vis/server started: " + cmd);
				int rc = process.waitFor();
				if (!stopped) System.out.println("vis/server ended (" + rc + "), starting it again.");
				told = false;
			} catch (IOException e) {
				System.out.println("vis/server could not be started (" + cmd + "): " + e);
				return;
			} catch (InterruptedException e) {
				return;
			}
			try {
				sleep(5000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Whether something listens at baseURL's host and port. */
	boolean answers() {
		try (Socket s = new Socket()) {
			URL u = new URL(Prefs.current.baseURL);
			s.connect(new InetSocketAddress(u.getHost(), u.getPort() < 0 ? u.getDefaultPort() : u.getPort()), 1000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	synchronized void stopServer() {
		stopped = true;
		if (process != null) process.destroy();
	}
}
