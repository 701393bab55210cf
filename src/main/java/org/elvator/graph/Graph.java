package org.elvator.graph;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A Graph consists of several nodes, connected by edges.
 * Both can be added and queried an a fast way.
 * The graph can be persisted in a line based text format.
 * 
 */

public class Graph {
	public HashMap<Integer, GraphNode> nodes = new HashMap<Integer, GraphNode>();
	public List<GraphNode> nodesList = new ArrayList<GraphNode>();
	public HashSet<Edge> edges = new HashSet<Edge>();

	public GraphNode root;

	public Graph() {
	};

	public Graph(BufferedReader in, boolean quiet) throws IOException {
		load(in, quiet);
	}

	public Graph(GraphNode root) {
		fromTree(root);
	}

	/**
	 * Adds every neighbour of root as a node. The given root itself is not added, so the first
	 * neighbour becomes this.root. A neighbour whose ID already exists is printed, and then
	 * addNode throws.
	 */
	public void fromTree(GraphNode root) {
		for (Edge e : root.edges) {
			GraphNode partner = e.otherEnd(root);

			if (nodes.containsKey(partner.id))
				System.out.println(root + " " + partner + " " + partner.id + " "
						+ root.text + " " + partner.text);

			addNode(partner);
			if (e.from != root && e.to != root)
				edges.add(e);
		}
	}

	/**
	 * The first node added becomes root. A duplicate ID throws rather than replacing the node.
	 */
	public void addNode(GraphNode n) {
		int id = n.id;

		if (!nodes.containsKey(id)) {
			nodes.put(id, n);
			nodesList.add(n);

			if (root == null)
				root = n;
		} else
			throw new RuntimeException("node ID '" + id + "' already exists.");
	}

	public void addEdge(Edge e) {
		if (e == null)
			return;

		// Rebinds both ends to this graph's stored nodes of the same ID. Edge equality compares
		// ends by identity, so this must happen before contains().
		GraphNode from = nodes.get(e.from.id);
		if (from != null)
			e.from = from;

		GraphNode to = nodes.get(e.to.id);
		if (to != null)
			e.to = to;

		if (from == to)
			return;

		if (!edges.contains(e)) {
			edges.add(e);
			e.from.addEdge(e);
			e.to.addEdge(e);
		}
	}

	/**
	 * Adds a new or existing node with given type and text to this graph
	 * 
	 * @param text
	 * @param type
	 * @return the new or existing node
	 */
	public GraphNode node(String text, String type) {
		// The ID is the hash of text, a space and type, so ("a b", "c") and ("a", "b c") give the
		// same node.
		int id = (text + " " + type).hashCode();

		GraphNode node = nodes.get(id);
		if (node == null) {
			node = new GraphNode(id, text, type);
			addNode(node);
		}

		return node;
	}

	public GraphNode node(String text, String type, GraphNode target,
			String edgeType) {
		GraphNode node = node(text, type);
		// The edge runs from the found or new node to target.
		addEdge(new Edge(node, target, edgeType));
		return node;
	}

	public synchronized void clearAll() {
		nodes.clear();
		nodesList.clear();
		edges.clear();
		root = null;
	}

	/**
	 * Load a new graph.
	 * Expects a linebased graph description format.
	 * 
	 * @param in
	 * @param quiet
	 * @throws IOException
	 */

	void load(BufferedReader in, boolean quiet) throws IOException {
		// Load nodes. Each line containes a node definition
		// "[ID]\t[TEXT]\t[TYPE]\t" followed by a double linebreak.

		String line;

		// The node section ends at the first empty line or at end of input. A line with fewer than
		// three tab-separated fields throws ArrayIndexOutOfBoundsException; an empty text stays
		// a field of its own.
		while ((line = in.readLine()) != null && !line.equals("")) {
			if (line.length() <= 0)
				break;

			String[] fields = line.split("\t");

			String strId = fields[0];
			String strText = fields[1];
			String type = fields[2];

			int id = toId(strId);

			GraphNode newNode = new GraphNode(id, unescape(strText), type);
			// A repeated ID silently keeps the first node, where addNode would throw.
			if (!nodes.containsKey(id))
				addNode(newNode);
		}

		if (!quiet)
			System.out.print(nodes.size() + " Nodes; ");

		// Load Edges.
		// Each line containes an edge definition:
		// "[ID]\t[SOURCE]\t[TARGET]\t[TYPE]\t", single linebreak terminated.
		while ((line = in.readLine()) != null) {

			if (line.length() <= 0)
				break;

			StringTokenizer st = new StringTokenizer(line, "\t");
			// Edge IDs must be plain integers. Edge ends go through toId, like node IDs.
			int id = Integer.parseInt(st.nextToken());

			String strFromId = st.nextToken();
			String strToId = st.nextToken();
			String type = st.nextToken();

			GraphNode sourceNode = nodes.get(toId(strFromId));
			GraphNode targetNode = nodes.get(toId(strToId));

			if (sourceNode != null && targetNode != null) {
				addEdge(new Edge(sourceNode, targetNode, id, type));
			} else {
				// An edge that names an unknown node is reported and dropped.
				System.out.println("\n Edge damaged: " + id + " from "
						+ strFromId + " to " + strToId);
			}
		}

		if (!quiet)
			System.out.println(edges.size() + " Edges.");
	}

	/**
	 * Convert NodeGraph ID. Since ID types and formats can vary for different
	 * implementations, this deals with differently given IDs. Integers are used
	 * directly, otherwise the hashCode is taken.
	 * 
	 * @param strId
	 * @return the numeric ID
	 */
	int toId(String strId) {
		int id;
		try {
			// "42" gives 42, and anything else gives its String hash, so the same string always
			// maps to the same ID.
			id = Integer.parseInt(strId);
		} catch (NumberFormatException e) {
			id = strId.hashCode();
		}
		return id;
	}

	/**
	 * Write a Nodegraph to a stream.
	 * 
	 * @param out
	 */
	public void dump(PrintStream out) {
		// Writes the layout load reads: node lines, one empty line, then edge lines. A text's
		// newlines are written as the \n that unescape reads back, its tabs as spaces.
		for (GraphNode node : nodesList)
			out.println(node.id + "\t" + node.text.replace("\t", " ").replace("\n", "\\n") + "\t" + node.type + "\t");

		out.println();

		for (Edge edge : edges)
			out.println(edge.id + "\t" + edge.from.id + "\t" + edge.to.id
					+ "\t" + edge.type);
	}

	/**
	 * Replace special escaping sequences in Text.
	 * 
	 * @param text
	 * @return the unescaped text
	 */
	String unescape(String text) {
		// Turns the two characters backslash and n into a newline.
		return text.replace("\\n", "\n");
	}
}
