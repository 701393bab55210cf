package org.elvator.graph;

/**
 * Represents an Edge in a NodeGraph.
 * An Edge connects two NodeGraphNodes and must have a type.
 * 
 */

public class Edge {
	public GraphNode to;
	public GraphNode from;
	public int id;

	public String type;

	public Edge(GraphNode from, GraphNode to, int id, String type) {
		this.from = from;
		this.to = to;
		this.id = getId(id, from.id, to.id);
		this.type = type;
	}

	public Edge(GraphNode from, GraphNode to, String type) {
		this(from, to, -1, type);
	}

	/**
	 * Returns to unless n is to, so a node not on this edge also gets to. Throws only when both
	 * ends are n.
	 */
	public GraphNode otherEnd(GraphNode n) {
		if (to != n)
			return to;
		else if (from != n)
			return from;

		throw new RuntimeException("looped edge: " + id);
	}

	public boolean equals(Object other) {
		return (other instanceof Edge)
				&& ((((Edge) other).from == this.from && ((Edge) other).to == this.to));
	}

	public int hashCode() {
		return from.hashCode() ^ to.hashCode();
	}

	/**
	 * An ID of -1 means none was given, so the ID becomes (from << 16) ^ to. For example, from 2
	 * and to 3 give 131075.
	 */
	int getId(int id, int from, int to) {
		// use given ID or compose it of from/to node IDs.
		if (id == -1)
			return from << 16 ^ to;
		else
			return id;
	}

}
