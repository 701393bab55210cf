/*
 * Picking the "server" item in a keyword's menu must close the menu and register exactly one
 * SourceServer fetcher. The keyword is mapped under the graph URL built from the base URL and the
 * keyword.
 */
package org.velrador.vis.visnode;

import static org.junit.jupiter.api.Assertions.*;

import org.elvator.graph.Node;
import org.junit.jupiter.api.Test;
import org.velrador.vis.Prefs;
import org.velrador.vis.VisClient;
import org.velrador.vis.source.SourceServer;
import org.lwjgl.util.vector.Vector3f;

class VisKeywordTest {

	@Test
	void menuPickStartsFetch() {
		String base = Prefs.current.baseURL;
		Prefs.current.baseURL = "http://localhost:9/"; // nothing answers: no result, no network
		try {
			VisClient client = new VisClient();
			// The root is attached to the client before the keyword is added to it.
			VisRoot root = client.root = new VisRoot(client);
			VisKeyword kw = new VisKeyword(new Node(1, "robot arm", "keyword"), new Vector3f());
			root.add(kw);

			kw.toggleMenu();
			// One menu item per menuitems entry, so the index of "server" in menuitems picks the
			// matching item.
			assertEquals(kw.menuitems.size(), kw.menu.items.size());
			kw.menu.items.get(kw.menuitems.indexOf("server")).handleClick(1);

			assertNull(kw.menu);
			assertEquals(1, root.fetchers.size());
			assertTrue(root.fetchers.get(0) instanceof SourceServer);
			String url = root.sourceNodesBySource.keySet().iterator().next();
			// The space in "robot arm" is encoded as '+'.
			assertTrue(url.startsWith("http://localhost:9/graph.php?action=getgraph&source=server&keyword=robot+arm"), url);
			assertSame(kw, root.sourceNodesBySource.get(url));
		} finally {
			Prefs.current.baseURL = base;
		}
	}

	@Test
	void jsEngineServesLSystem() {
		// Passes as long as constructing an LSystem throws nothing.
		assertDoesNotThrow(() -> new LSystem());
	}
}
