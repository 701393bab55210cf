package org.velrador.vis.source;

import java.io.BufferedReader;
import java.io.IOException;

import org.elvator.graph.Graph;
import org.velrador.util.HTTPUtils;

/**
 * Fetches the vis/server's graph and keeps it whole, edges and all, for
 * VisRoot to show as a VisGraph. Stays empty when the fetch fails.
 */
public class SourceGraph extends Source {

	public Graph graph = new Graph();

	void buildTree() throws IOException {
		BufferedReader br = HTTPUtils.connect(url, silent);
		graph = new Graph(br, silent);
		br.close();
	}
}
