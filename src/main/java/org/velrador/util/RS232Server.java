package org.velrador.util;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.velrador.vis.Prefs;

/**
 * Answers requests coming in as lines on the serial port Prefs.current.rs232port: each line goes to
 * every handler, on the server's own thread, and a handler answers with print(). The port is opened
 * when the first handler is added; without one the answers are only printed.
 */
public class RS232Server extends Thread {

	public interface Handler {
		void handleRS232(RS232Server server, String line);
	}

	public static RS232Server instance = new RS232Server();

	List<Handler> handlers = new CopyOnWriteArrayList<Handler>();
	SerialPort port;

	RS232Server() {
		super("RS232 server");
		setDaemon(true);
	}

	public synchronized void addHandler(Handler handler) {
		handlers.add(handler);
		if (getState() == State.NEW)
			start();
	}

	public void run() {
		port = open(Prefs.current.rs232port);
		if (port == null)
			return;
		try {
			readLines(port.getInputStream(), true, () -> true, line -> {
				for (Handler h : handlers)
					h.handleRS232(this, line);
			});
		} catch (IOException e) {
			System.out.println("RS232 server: " + e);
		}
	}

	/** Sends one answer line (CR LF ended). */
	public synchronized void print(String s) {
		if (port == null) {
			System.out.println("RS232 answer: " + s);
			return;
		}
		try {
			port.getOutputStream().write((s + "\r\n").getBytes("ISO-8859-1"));
			port.getOutputStream().flush();
		} catch (IOException e) {
			System.out.println("RS232 server: " + e);
		}
	}

	/**
	 * Opens a serial port at 2400 baud 8N1 (as VisMelfa's machine), or tells why not and gives null.
	 */
	static SerialPort open(String name) {
		try {
			SerialPort port = (SerialPort) CommPortIdentifier.getPortIdentifier(name).open("vis", 2000);
			port.setSerialPortParams(2400, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			// reads come back now and then, so a reader sees when to stop: closing the port
			// under a blocked read hangs, reading a closed one crashes
			port.enableReceiveTimeout(100);
			return port;
		} catch (Exception e) {
			System.out.println("No serial port " + name + ": " + e);
			return null;
		}
	}

	/**
	 * Hands each line read to lines while running says so. CR or LF ends a line, blank lines are
	 * skipped. -1 ends a plain stream; from a serial port it is a read timing out.
	 */
	static void readLines(InputStream in, boolean serial, BooleanSupplier running, Consumer<String> lines)
			throws IOException {
		StringBuilder line = new StringBuilder();
		while (running.getAsBoolean()) {
			int c = in.read();
			if (c == -1 && serial)
				continue;
			if (c == -1 || c == '\n' || c == '\r') {
				String s = line.toString().trim();
				line.setLength(0);
				if (s.length() > 0)
					lines.accept(s);
				if (c == -1)
					return;
			} else
				line.append((char) c);
		}
	}
}
