/*
 * Checks that VisUdpListener turns each line of a UDP message into a node under the client's root,
 * with newer lines placed lower, and that closing the listener frees UdpListener.PORT.
 */
package org.velrador.vis;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.velrador.util.UdpListener;
import org.velrador.vis.visnode.VisNode;
import org.velrador.vis.visnode.VisRoot;

class VisUdpListenerTest {

	@Test
	void showsTheLinesSentAndFreesThePort() throws Exception {
		VisClient client = new VisClient();
		client.root = new VisRoot(client);
		VisUdpListener listener = new VisUdpListener(client);
		try {
			// The second line starts with a tab, and the node must show it trimmed to "world".
			UdpListener.send("localhost", "hello\n\tworld\n");
			List<VisNode> lines = client.root.children;
			// Waits at most 100 * 50 ms = 5 s for both lines to arrive.
			for (int i = 0; i < 100 && lines.size() < 2; i++)
				Thread.sleep(50);
			assertEquals("hello", lines.get(0).node.text);
			assertEquals("world", lines.get(1).node.text);
			// the newest at the bottom
			assertTrue(lines.get(0).position.y > lines.get(1).position.y);
		} finally {
			listener.close();
		}
		listener.join(5000);
		// Binding the port again succeeds only if the listener has let it go; otherwise it throws
		// and the test fails.
		new DatagramSocket(UdpListener.PORT).close();
	}
}
