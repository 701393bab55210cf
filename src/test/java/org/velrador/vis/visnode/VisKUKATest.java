/*
 * Points the RS232 port at a path that does not exist, so the server thread ends and answers are
 * printed. It then captures System.out, sets heading and angle as rendering would, and compares
 * the answers to two EXT? requests.
 */
package org.velrador.vis.visnode;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.util.vector.Vector3f;
import org.velrador.util.RS232Server;
import org.velrador.vis.Prefs;

class VisKUKATest {

	@Test
	void answersWithTheAimedTargetWithinTheAxisEnds(@TempDir Path dir) throws Exception {
		String port = Prefs.current.rs232port;
		PrintStream out = System.out;
		ByteArrayOutputStream answers = new ByteArrayOutputStream();
		// The path lies in the empty temporary directory, so no port opens.
		Prefs.current.rs232port = dir.resolve("none").toString();
		try {
			VisKUKA kuka = new VisKUKA(null, new Vector3f());
			// no port: the server ends and its answers are printed
			RS232Server.instance.join(10000);
			// Redirected only after the join, so just the answers to the two requests are
			// captured.
			System.setOut(new PrintStream(answers, true));
			// as renderSelf aims at the target
			kuka.heading = 0.5f;
			kuka.angle = 0.1f;
			kuka.handleRS232(RS232Server.instance, "EXT?: 1:0:A:0:B:C:D:E");
			kuka.heading = -1;
			kuka.angle = 1;
			kuka.handleRS232(RS232Server.instance, "EXT?: 2:0:A:0:B:C:D:E");
		} finally {
			// The original stream and port are restored even when a call throws.
			System.setOut(out);
			Prefs.current.rs232port = port;
		}
		// Each answer echoes the request number and passes A to E through, with the two computed
		// values right-aligned in eight columns; with heading -1 and angle 1 the second value
		// reads -1000.
		assertEquals(List.of("RS232 answer: EXT!: 1:  213877:A:   23803:B:C:D:E/",
				"RS232 answer: EXT!: 2:  343844:A:   -1000:B:C:D:E/"), answers.toString().lines().toList());
	}
}
