package org.velrador.vis.source;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.elvator.graph.Node;
import org.velrador.util.HTTPUtils;

/**
 * Fetches a result tree for a keyword on its own thread. VisRoot polls
 * finished each frame and then shows root (or the graph of a SourceGraph).
 */
public abstract class Source {

	public URL url;
	public Node root;
	public volatile boolean finished;
	public boolean silent;
	public String keyword;

	/**
	 * Picks the source class by the url's "source" parameter and starts
	 * fetching in the background. Unknown names are left to the vis/server.
	 */
	public static Source runSource(final String url) {
		String name = null;
		try {
			name = getParam(new URL(url), "source");
		} catch (MalformedURLException e) {
			// reported by the fetch thread
		}

		final Source s;
		if ("twitter".equals(name))
			s = new SourceTwitter();
		else if ("wikipedia".equals(name))
			s = new SourceWikipedia();
		else if ("youtube".equals(name))
			s = new SourceYoutube();
		else if ("graph".equals(name))
			s = new SourceGraph();
		else
			s = new SourceServer();

		new Thread("Source: " + url) {
			public void run() {
				s.run(url);
			}
		}.start();
		return s;
	}

	// fetch and build, a failure leaves no result
	void run(String url) {
		try {
			fetch(new URL(url));
			buildTree();
		} catch (Exception e) {
			// ends the "Connecting" line HTTPUtils left open
			System.out.println((silent ? "" : "\n") + "Fetch failed: " + url + " (" + e + ")");
			root = null;
		}
		finished = true;
	}

	/**
	 * Takes the url and its keyword; subclasses call this first and then
	 * set up their root node.
	 */
	public void fetch(URL url) {
		this.url = url;
		keyword = getParam(url, "keyword");
	}

	abstract void buildTree() throws IOException;

	/**
	 * Returns the decoded value of a query parameter, or null if the url
	 * has none of that name.
	 */
	public static String getParam(URL url, String name) {
		String query = url.getQuery();
		if (query == null)
			return null;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			if (key.equals(name))
				return eq < 0 ? "" : HTTPUtils.decode(pair.substring(eq + 1));
		}
		return null;
	}

	/**
	 * Creates a node (its id is the text's hash, so equal texts are one node)
	 * and hangs it under parent if given.
	 */
	public Node add(String text, String type, Node parent) {
		Node node = new Node(text);
		node.type = type;
		if (parent != null)
			parent.add(node);
		return node;
	}
}
