/*
 * Graph vertex with a numeric id, a text and a type, plus the edges touching it. Equality and
 * hashing use only the id, so nodes sharing an id count as one in hashed maps and sets.
 */
package org.elvator.graph;

import java.util.ArrayList;
import java.util.List;

import org.velrador.util.Scripter;

/**
 * A Node within a linked List or Graph.
 * Contains a Text and a Type string.
 * 
 */

public class GraphNode {
	public int id;

	public List<Edge> edges = new ArrayList<Edge>();

	public String type = "undefined";
	public String text;

	public GraphNode(int id, String text, String type) {
		this.id = id;
		this.text = text;
		this.type = type;
	}

	public void addEdge(Edge e) {
		if (e != null)
			edges.add(e);
	}

	public boolean equals(Object other) {
		return (other instanceof GraphNode) && ((GraphNode) other).id == id;
	}

	public int hashCode() {
		return id;
	}

	/**
	 * Text and type are escaped before being quoted into the script line.
	 */
	public String toScript(String varName) {
		return "var " + varName + "=new Node(" + this.id + ",'"
				+ Scripter.escape(this.text) + "','"
				+ Scripter.escape(this.type) + "');\n";
	}
};
