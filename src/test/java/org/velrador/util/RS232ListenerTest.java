/*
 * Points the serial port preference at a missing path and waits for the listener thread to give
 * up. It then feeds read() a stream directly and checks that each non-blank line is trimmed and
 * dispatched as a key text.
 */
package org.velrador.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velrador.vis.Prefs;
import org.velrador.vis.ScriptRouter;

class RS232ListenerTest {

	@Test
	void eachLineRunsItsKeyScript(@TempDir Path dir) throws Exception {
		List<String> keys = new ArrayList<String>();
		String port = Prefs.current.rs232port;
		Prefs.current.rs232port = dir.resolve("none").toString();
		try {
			RS232Listener listener = new RS232Listener(new ScriptRouter(null) {
				public boolean dispatch(String keyText, Object arg) {
					keys.add(keyText);
					return true;
				}
			});
			// a missing port is told, the client goes on
			listener.join(10000);
			assertFalse(listener.isAlive());
			// CR LF and a lone CR both end a line. The blank line is skipped, and the spaces
			// around F1 are trimmed.
			listener.read(new ByteArrayInputStream("GO\r\n\r\n F1 \rEND".getBytes()));
		} finally {
			// The preference is shared by the whole program, so it is put back even when the test
			// fails.
			Prefs.current.rs232port = port;
		}
		assertEquals(List.of("GO", "F1", "END"), keys);
	}
}
