/*
 * One HttpServer serves every page, both directly and as the JVM's HTTP proxy, so a request to a
 * source's own host arrives with an absolute URI and is keyed by host and path. Tests put canned
 * pages into the shared map, run a source through Source.runSource, wait for finished, and compare
 * the node tree as text with texts. Every request URI is recorded so tests can check what was
 * fetched. The proxy properties are saved before the tests and restored after them.
 */
package org.velrador.vis.source;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.elvator.graph.Node;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Each source against pages made here, served by a local server that is also
 * the JVM's HTTP proxy, so the sources' own hosts reach it.
 */
class SourceTest {

	static HttpServer server;
	static String base;
	/**
	 * Keyed by host plus path, optionally followed by "?" and the query. A concurrent map is used
	 * because the server's handler thread reads it. Pages persist from test to test within the
	 * run.
	 */
	static Map<String, String> pages = new ConcurrentHashMap<String, String>();
	static List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * Values these properties had before start, or null, for restore.
	 */
	static String proxyHost, proxyPort;

	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			URI uri = ex.getRequestURI();
			// A proxied request has a host; a direct request to base does not, so its key starts
			// with "/".
			String key = (uri.getHost() == null ? "" : uri.getHost()) + uri.getPath();
			requests.add(uri.toString());
			// An exact query match comes first, then the path alone. A request without a query
			// looks up "key?null", misses, and falls back to the path.
			String page = pages.getOrDefault(key + "?" + uri.getQuery(), pages.get(key));
			// A page of the form "302 <url>" answers with a redirect to that url.
			if (page != null && page.startsWith("302 ")) {
				ex.getResponseHeaders().set("Location", page.substring(4));
				ex.sendResponseHeaders(302, -1);
			} else {
				byte[] b = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
				// A missing page gives 404. A length of -1 means no body, so empty responses send
				// none.
				ex.sendResponseHeaders(page == null ? 404 : 200, b.length == 0 ? -1 : b.length);
				ex.getResponseBody().write(b);
			}
			ex.close();
		});
		server.start();
		int port = server.getAddress().getPort();
		base = "http://localhost:" + port + "/";
		// setProperty returns the previous value, which is saved for stop.
		proxyHost = System.setProperty("http.proxyHost", "localhost");
		proxyPort = System.setProperty("http.proxyPort", "" + port);
	}

	@AfterAll
	static void stop() {
		server.stop(0);
		restore("http.proxyHost", proxyHost);
		restore("http.proxyPort", proxyPort);
	}

	/**
	 * Clears the property when it was unset before, instead of storing null.
	 */
	static void restore(String key, String value) {
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}

	static Source run(String source, String keyword) throws InterruptedException {
		// The keyword also goes in as URL.
		Source s = Source.runSource(base + "graph.php?action=getgraph&source=" + source + "&keyword=" + keyword
				+ "&URL=" + keyword);
		// Waits at most 1000 * 10 ms = 10 s.
		for (int i = 0; i < 1000 && !s.finished; i++)
			Thread.sleep(10);
		assertTrue(s.finished);
		return s;
	}

	/**
	 * Renders "type:text", followed by the children in brackets, for example
	 * "keyword:robot[text:arm[keyword:motor]]".
	 */
	static String texts(Node n) {
		String r = n.type + ":" + n.text;
		if (!n.children.isEmpty()) {
			List<String> c = new ArrayList<String>();
			for (Node child : n.children)
				c.add(texts(child));
			r += c;
		}
		return r;
	}

	// nodes then edges, edges running from child to parent
	static final String GRAPH = "1\trobot\tkeyword\t\n2\tarm\ttext\t\n3\tmotor\tkeyword\t\n\n"
			+ "10\t2\t1\tmentions\n11\t3\t2\tcontains\n12\t1\t3\tloop\n";

	@Test
	void runSourcePicksTheClassByParameter() throws Exception {
		pages.put("/graph.php", GRAPH);
		assertInstanceOf(SourceServer.class, run("server", "robot"));
		assertInstanceOf(SourceGraph.class, run("graph", "robot"));
		assertInstanceOf(SourceTwitter.class, run("twitter", "robot"));
		assertInstanceOf(SourceWikipedia.class, run("wikipedia", "robot"));
		assertInstanceOf(SourceYoutube.class, run("youtube", "robot"));
		// other names are left to the vis/server
		assertInstanceOf(SourceServer.class, run("ical", "robot"));
	}

	@Test
	void getParamDecodesItsValueOnly() throws Exception {
		// The plus and %26 are decoded in the value. "star" is only a prefix of a name and does
		// not match.
		URL url = new URL("http://h/graph.php?source=x&keyword=rob+ot%26c&URL=k&start=2");
		assertEquals("rob ot&c", Source.getParam(url, "keyword"));
		assertEquals("2", Source.getParam(url, "start"));
		assertNull(Source.getParam(url, "star"));
		assertNull(Source.getParam(new URL("http://h/graph.php"), "start"));
	}

	@Test
	void serverTreeCutsTheCycleAndGraphKeepsAll() throws Exception {
		pages.put("/graph.php", GRAPH);
		Source s = run("server", "robot");
		assertEquals("keyword:robot[text:arm[keyword:motor]]", texts(s.root));
		SourceGraph g = (SourceGraph) run("graph", "robot");
		// The graph keeps all three nodes and all three edges, the loop included.
		assertEquals(3, g.graph.nodes.size());
		assertEquals(3, g.graph.edges.size());
		assertEquals("robot", g.graph.root.text);
	}

	@Test
	void twitterMessagesBecomeTextNodes() throws Exception {
		// The message text becomes "info line, newline, message", with tags stripped and entities
		// decoded. The second message is empty and gives no node.
		pages.put("integratedsearch.twitter.com/search",
				"<div class=\"msg\"><a>a</a>\n<span class=\"msgtxt en\">A <b>robot</b> &amp; a cat</span>\n"
				+ "<div class=\"info\">2 min ago &middot; web</div></div>\n"
				+ "<div class=\"msg\"><span class=\"msgtxt\"><b></b></span><div class=\"info\">empty</div></div>");
		Source s = run("twitter", "robot");
		assertEquals("refreshKeyword:robot[text:2 min ago \u00b7 web\nA robot & a cat]", texts(s.root));
		assertTrue(requests.contains("http://integratedsearch.twitter.com/search?q=robot"));
	}

	@Test
	void wikipediaTakesKeywordsAndImagesOfTheContentOnly() throws Exception {
		// The search redirects to the article. Only the part between the content markers is read.
		// The image URL loses "/thumb" and its last segment, and the original URL is kept as the
		// thumbnail.
		pages.put("www.google.de/search", "302 http://en.wikipedia.org/wiki/Robot");
		pages.put("en.wikipedia.org/wiki/Robot", "<a href=\"/wiki/Main\" title=\"M\">Main</a><!-- content -->"
				+ "<p>A <a href=\"/wiki/Motor\" title=\"Motor\">motor</a></p><img src=\"http://upload.w.org/c/thumb/a/ab/R.png/"
				+ "120px-R.png\"><!-- /content --><a href=\"/wiki/About\">About</a>");
		Source s = run("wikipedia", "robot");
		assertEquals("keycloud:robot[keyword:motor, image:http://upload.w.org/c/a/ab/R.png"
				+ "[thumbnail:http://upload.w.org/c/thumb/a/ab/R.png/120px-R.png]]", texts(s.root));
	}

	@Test
	void youtubeFetchesResultPageAndWatchPages() throws Exception {
		// %<s reuses the previous argument. The results list V1, V2 and V1 again, and only two
		// videos come out, so the repeat is dropped. Each watch page also links V9, which is not
		// in the results and yields no video.
		String entry = "<div><a href=\"/watch?v=V%s\"><img src=\"http://i.y.com/V%<s.jpg\" title=\"T\"></a></div>\n";
		pages.put("youtube.com/results", String.format(entry + entry + entry, 1, 2, 1));
		for (int i = 1; i <= 2; i++)
			pages.put("youtube.com/watch?v=V" + i, "<script>x=\"?fmt_url_map=34%7Chttp%3A%2F%2Fv%2Fhigh%2C5%7Chttp%3A%2F%2Fv%2Flow"
					+ i + "&t=1\"</script>\n" + String.format(entry, 9));
		// With start=2, the source asks for page 2 and reports 3 as next.
		Source s = Source.runSource(base + "graph.php?source=youtube&keyword=robot&URL=robot&start=2");
		for (int i = 0; i < 1000 && !s.finished; i++)
			Thread.sleep(10);
		assertEquals("3", s.root.getSubNodeText("next"));
		assertTrue(requests.contains("http://youtube.com/results?search_query=robot&page=2"));
		// the watch page's format map gives the lowest quality number
		List<String> videos = new ArrayList<String>();
		for (Node n : s.root.children)
			if (n.type.equals("video"))
				videos.add(n.text + " " + n.getSubNodeText("thumbnail") + " " + n.getSubNodeText("URL"));
		// Sorted because the watch pages can finish in any order.
		videos.sort(null);
		assertEquals("[http://v/low1 http://i.y.com/V1.jpg http://youtube.com/watch?v=V1, "
				+ "http://v/low2 http://i.y.com/V2.jpg http://youtube.com/watch?v=V2]", videos.toString());
	}

	@Test
	void youtubeFinishesWhenWatchPagesHaveNoUsableFormat() throws Exception {
		// W1 has no format map and W2 has only the non-numeric "hd", so no videos result. The
		// source still finishes, with next 1.
		String entry = "<a href=\"/watch?v=W%s\"><img src=\"http://i.y.com/W%<s.jpg\" title=\"T\"></a>\n";
		pages.put("youtube.com/results", String.format(entry + entry, 1, 2));
		pages.put("youtube.com/watch?v=W1", "<p>no player</p>\n" + String.format(entry, 9));
		pages.put("youtube.com/watch?v=W2", "x=\"?fmt_url_map=hd%7Chttp%3A%2F%2Fv%2Fhd&t=1\"\n" + String.format(entry, 9));
		assertEquals("imagefield:robot[next:1]", texts(run("youtube", "robot").root));
	}

	@Test
	void wikipediaSearchesAPageWithoutContentMarkersWhole() throws Exception {
		// No redirect and no content markers, so the search page itself is read whole.
		pages.put("www.google.de/search", "<p>Results: <a href=\"/wiki/Motor\" title=\"Motor\">motor</a></p>");
		assertEquals("keycloud:robot[keyword:motor]", texts(run("wikipedia", "robot").root));
	}

	@Test
	void aFailedFetchFinishesWithoutRoot() throws Exception {
		// The page is removed, so the fetch gets a 404 and the source finishes with a null root.
		pages.remove("integratedsearch.twitter.com/search");
		Source s = run("twitter", "robot");
		assertNull(s.root);
	}
}
