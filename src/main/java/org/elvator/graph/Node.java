package org.elvator.graph;

import java.util.ArrayList;
import java.util.List;

import org.velrador.util.Scripter;

/**
 * A Node within a Tree lika graph with a list of children and by itself a child
 * of another node. contains an Payload String and a Type String.
 */

public class Node {
	public int id;

	public List<Node> children = new ArrayList<Node>();

	public String type = "undefined";
	public String text;

	public Node(int id, String text, String type) {
		this.id = id;
		this.text = text;
		this.type = type;
	}

	/**
	 * The ID is the text's hash. Null text leaves the ID at 0 and the type at "undefined".
	 */
	public Node(String text) {
		this.text = text;
		if (text != null)
			this.id = text.hashCode();
	}

	/**
	 * Returns the first child, other than this node, whose type equals type, or null if there is
	 * none.
	 */
	public Node getSubNode(String type) {
		for (Node child : children) {
			if (child != this) {
				if (child.type.equals(type))
					return child;
			}
		}
		return null;
	}

	public String getSubNodeText(String type) {
		Node subNode = getSubNode(type);
		if (subNode != null)
			return subNode.text;
		else
			return null;
	}

	/**
	 * Duplicates are judged by ID, so a child with an existing ID is ignored even if its text
	 * differs.
	 */
	public void add(Node child) {
		if (!children.contains(child))
			children.add(child);
	}

	public boolean equals(Object other) {
		return (other instanceof Node) && ((Node) other).id == id;
	}

	public int hashCode() {
		return id;
	}

	public String toScript(String varName) {
		return "var " + varName + "=new Node(" + this.id + ",'"
				+ Scripter.escape(this.text) + "','"
				+ Scripter.escape(this.type) + "');\n";
	}
};
