package org.velrador.vis.visnode;

import static org.lwjgl.opengl.GL11.*;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.elvator.graph.Edge;
import org.elvator.graph.Graph;
import org.elvator.graph.GraphNode;
import org.elvator.graph.Node;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

/**
 * Shows a set of nodes joined by edges: one child per node (made by create()), edges drawn as
 * lines, laid out by springs over the frames (edges pull to their length, near nodes push apart).
 * update() brings the children in line with a node tree or a graph, keeping the ones still there.
 */
public class VisSet extends VisNode {

	/** my children by node id */
	Map<Integer, VisNode> members = new HashMap<Integer, VisNode>();

	/** pairs of children joined by an edge */
	List<VisNode[]> edges = new ArrayList<VisNode[]>();

	/** length of an edge at rest */
	float distance = 8;

	Random random = new Random();

	public VisSet(Node node, Vector3f position) {
		super(node, position);
		radius = 1;
	}

	/** the child showing node n, null for none. Subclasses give their own kind of node. */
	VisNode create(Node n, Vector3f p) {
		final VisDraggableSphere s = new VisDraggableSphere(n, p);
		s.color = typeColor(n.type);
		return s;
	}

	/** a colour of its own for each node type */
	static Vector4f typeColor(String type) {
		final Color c = Color.getHSBColor((type.hashCode() & 0xffff) / 65535f, .6f, 1);
		return new Vector4f(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f, 1);
	}

	/** show the tree below and including the given node, edges from parents to children */
	public void update(Node tree) {
		final Map<Integer, Node> nodes = new LinkedHashMap<Integer, Node>();
		final List<int[]> links = new ArrayList<int[]>();
		collect(tree, nodes, links);
		update(nodes, links);
	}

	void collect(Node n, Map<Integer, Node> nodes, List<int[]> links) {
		if(nodes.containsKey(n.id))
			return;
		nodes.put(n.id, n);
		for(Node child : n.children.toArray(new Node[0])) {
			links.add(new int[] { n.id, child.id });
			collect(child, nodes, links);
		}
	}

	/** show the nodes and edges of a graph */
	public void update(Graph graph) {
		final Map<Integer, Node> nodes = new LinkedHashMap<Integer, Node>();
		final List<int[]> links = new ArrayList<int[]>();
		for(GraphNode g : graph.nodesList)
			nodes.put(g.id, new Node(g.id, g.text, g.type));
		for(Edge e : graph.edges)
			links.add(new int[] { e.from.id, e.to.id });
		update(nodes, links);
	}

	/** drop children of gone nodes, add children for new ones (beside a neighbour), relink */
	void update(Map<Integer, Node> nodes, List<int[]> links) {
		for(Iterator<Map.Entry<Integer, VisNode>> it = members.entrySet().iterator(); it.hasNext();) {
			final Map.Entry<Integer, VisNode> m = it.next();
			if(!nodes.containsKey(m.getKey())) {
				m.getValue().kill();
				it.remove();
			}
		}

		final Map<Integer, Integer> neighbour = new HashMap<Integer, Integer>();
		for(int[] l : links) {
			neighbour.put(l[1], l[0]);
			if(!neighbour.containsKey(l[0]))
				neighbour.put(l[0], l[1]);
		}

		for(Node n : nodes.values()) {
			VisNode v = members.get(n.id);
			if(v != null) {
				v.node = n;
				continue;
			}
			final Vector3f p = new Vector3f(random.nextFloat() - .5f, random.nextFloat() - .5f, random.nextFloat() - .5f);
			final VisNode near = members.get(neighbour.get(n.id));
			if(near != null) {
				p.scale(distance);
				Vector3f.add(p, near.position, p);
			} else
				p.scale(distance * (float) Math.cbrt(members.size() + 1));
			v = create(n, p);
			if(v == null)
				continue;
			add(v);
			members.put(n.id, v);
		}

		final List<VisNode[]> e = new ArrayList<VisNode[]>();
		for(int[] l : links) {
			final VisNode a = members.get(l[0]), b = members.get(l[1]);
			if(a != null && b != null && a != b)
				e.add(new VisNode[] { a, b });
		}
		edges = e;
	}

	/** one step of the spring layout, dt seconds long: edges pull to their length (d*d/L), near
	 * nodes push apart (L*L/d), all are pulled softly to the middle; L is distance plus both radii */
	void layout(float dt) {
		float big = 0;
		for(VisNode v : members.values())
			big = Math.max(big, size(v));
		final float cell = 2 * (distance + 2 * big);
		final Map<VisNode, Vector3f> force = new HashMap<VisNode, Vector3f>();
		final Map<Long, List<VisNode>> grid = new HashMap<Long, List<VisNode>>();
		for(VisNode v : members.values()) {
			force.put(v, new Vector3f());
			grid.computeIfAbsent(cellKey(v.position, cell, 0, 0, 0), c -> new ArrayList<VisNode>()).add(v);
		}

		for(VisNode a : members.values()) {
			final Vector3f f = force.get(a);
			for(int i = -1; i <= 1; i++)
				for(int j = -1; j <= 1; j++)
					for(int l = -1; l <= 1; l++) {
						final List<VisNode> near = grid.get(cellKey(a.position, cell, i, j, l));
						if(near != null)
							for(VisNode b : near)
								if(b != a) {
									final float len = distance + size(a) + size(b);
									push(f, a.position, b.position, len * len, -1, 2 * len);
								}
					}
			Vector3f.sub(f, (Vector3f) new Vector3f(a.position).scale(.05f), f);
		}

		for(VisNode[] e : edges) {
			if(!force.containsKey(e[0]) || !force.containsKey(e[1]))
				continue;
			final float len = distance + size(e[0]) + size(e[1]);
			push(force.get(e[0]), e[0].position, e[1].position, 1 / len, 1, Float.MAX_VALUE);
			push(force.get(e[1]), e[1].position, e[0].position, 1 / len, 1, Float.MAX_VALUE);
		}

		final float step = Math.min(dt, .1f) * 2;
		final VisRoot root = getRoot();
		for(Map.Entry<VisNode, Vector3f> m : force.entrySet()) {
			final VisNode v = m.getKey();
			if(v.layoutLocked || root.client.dragged == v)
				continue;
			final Vector3f f = (Vector3f) m.getValue().scale(step);
			if(f.length() > distance / 2)
				f.scale(distance / 2 / f.length());
			Vector3f.add(v.position, f, v.position);
		}
	}

	/** the radius of a child as far as the layout minds it (none when unbounded) */
	float size(VisNode v) {
		return v.radius >= Float.MAX_VALUE ? 0 : Math.min(v.radius, 2 * distance);
	}

	/** add to f the pull towards b (sign 1: c*d*d) or the push away from it (-1: c/d), within range */
	static void push(Vector3f f, Vector3f a, Vector3f b, float c, int sign, float range) {
		final Vector3f d = Vector3f.sub(b, a, null);
		float len = d.length();
		if(len > range)
			return;
		if(len < .01f) {
			d.set(.01f, 0, 0);
			len = .01f;
		}
		final float s = sign > 0 ? c * len * len : c / len;
		d.scale(sign * s / len);
		Vector3f.add(f, d, f);
	}

	static long cellKey(Vector3f p, float cell, int i, int j, int l) {
		final long x = (long) Math.floor(p.x / cell) + i, y = (long) Math.floor(p.y / cell) + j, z = (long) Math.floor(p.z / cell) + l;
		return (x & 0x1fffff) << 42 | (y & 0x1fffff) << 21 | (z & 0x1fffff);
	}

	void renderSelf() {
		if(!layoutLocked)
			layout(getRoot().client.dt);

		glDisable(GL_LIGHTING);
		glDisable(GL_TEXTURE_2D);
		glColor4f(1, 1, 1, .4f);
		glBegin(GL_LINES);
		for(VisNode[] e : edges) {
			glVertex3f(e[0].position.x, e[0].position.y, e[0].position.z);
			glVertex3f(e[1].position.x, e[1].position.y, e[1].position.z);
		}
		glEnd();
	}
}
