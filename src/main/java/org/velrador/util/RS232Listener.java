package org.velrador.util;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;

import org.velrador.vis.Prefs;
import org.velrador.vis.ScriptRouter;

/**
 * Runs key scripts from a serial button box: each line read from Prefs.current.rs232port goes to
 * the ScriptRouter as a key ("GO" runs scripts/GO.vs).
 */
public class RS232Listener extends Thread {

	ScriptRouter router;
	SerialPort port;
	volatile boolean running = true;

	public RS232Listener(ScriptRouter router) {
		super("RS232 listener");
		this.router = router;
		setDaemon(true);
		start();
	}

	public void run() {
		port = RS232Server.open(Prefs.current.rs232port);
		if (port == null)
			return;
		try {
			read(port.getInputStream());
		} catch (IOException e) {
			System.out.println("RS232 listener: " + e);
		} finally {
			// closed by this thread, never under its read
			port.close();
		}
	}

	void read(InputStream in) throws IOException {
		RS232Server.readLines(in, port != null, () -> running, line -> router.dispatch(line, null));
	}

	/** Stops reading and waits a little for the port to be closed, so it can be opened again. */
	public void close() {
		running = false;
		try {
			join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
