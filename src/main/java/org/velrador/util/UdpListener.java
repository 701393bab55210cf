package org.velrador.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * Receives UDP datagrams on a port, on its own thread, and hands each one's text to received().
 * send() sends a text to the client's port.
 */
public abstract class UdpListener extends Thread {

	/** The client's UDP port. */
	public static final int PORT = 8643;

	/** Shared by all senders: CodePump sends from many calls a second. */
	static DatagramSocket out;

	DatagramSocket socket;

	/**
	 * Opens port; start() then listens. A port that can't be had is told once, and nothing is
	 * received.
	 */
	protected UdpListener(int port) {
		super("UDP listener " + port);
		setDaemon(true);
		try {
			socket = new DatagramSocket(port);
		} catch (SocketException e) {
			System.out.println("UDP port " + port + ": " + e);
		}
	}

	/** Called on the listener's thread with the text of each datagram. */
	protected abstract void received(String text);

	public void run() {
		byte[] buffer = new byte[65536];
		while (socket != null && !socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				// close() ends the receive this way
				if (!socket.isClosed())
					System.out.println("UDP listener: " + e);
				continue;
			}
			received(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
		}
	}

	public void close() {
		if (socket != null)
			socket.close();
	}

	/** Sends text as one datagram to host's UDP port PORT. */
	public static void send(String host, String text) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		try {
			synchronized (UdpListener.class) {
				if (out == null)
					out = new DatagramSocket();
			}
			out.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), PORT));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
