package org.velrador.vis.visnode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.elvator.graph.Graph;
import org.elvator.graph.Node;
import org.velrador.vis.Logger;
import org.velrador.vis.Prefs;
import org.velrador.vis.VisClient;
import org.velrador.vis.VisNodeFactory;
import org.velrador.vis.source.Source;
import org.velrador.vis.source.SourceGraph;
import org.lwjgl.util.vector.Vector3f;

// root of the visual node tree, manages visualisation and fetching of subgraphs
public class VisRoot extends VisNode {

	// epicenter at which newly fetched structures are placed
	public Vector3f epicenter = new Vector3f(200,0,-150);

	// "promises" containing incomplete fetchers
	public List<Source> fetchers = new CopyOnWriteArrayList<Source>();
	
	// reference to main render loop
	public VisClient client;
	
	// maps from url to source node previously created for it
	public HashMap<String, VisNode> sourceNodesBySource = new HashMap<String, VisNode>();
	
	// maps from url to node previously created for its fetch
	public HashMap<String, VisNode> nodesBySource = new HashMap<String, VisNode>();
	
	// most recently created top node
	public VisNode lastVisNode;
	
	public VisRoot(VisClient client_) {
		super(null, new Vector3f(0,0,0));
		client = client_;
	}
	
	// render all resolved subgraph fetches
	void renderSelf() {
		
		// The copy-on-write list lets finished sources be removed while iterating. Unfinished ones
		// wait for a later frame.
		for(Source source : fetchers)
			if(source.finished) {
				
				if(source instanceof SourceGraph) {
					
					// display graph directly
					visualiseGraph(((SourceGraph)source).graph);					
				} else {
					
					// display tree fetched from source
					Node node = source.root;
					
					if(node != null) {
						// display node beneath source that opened subgraph dialog
						String url = source.url.toString();
						// This is null when no source node was registered; the tree is then placed
						// at the mouse or the epicenter.
						VisNode s = sourceNodesBySource.get(url);
	
						visualiseTree(node, s);
						// The url is cached so a later fetch only moves the view; the value stored
						// may be null.
						nodesBySource.put(url, lastVisNode);

						// move viewpoint to keyword visualised		
						if(lastVisNode != null) {
							lastVisNode.url = url;
							client.setLookAt(lastVisNode.parent.traverse(this, lastVisNode.position));
						}
							
					} 
				}
				fetchers.remove(source);
			}
		

	}
	
	// attach node, in front of the structure node if present
	public void add(VisNode node) {
		VisNode structure = getNode(VisStructure.class);
		// New nodes go in front of the structure node, so it stays behind them in child order.
		if(structure != null)
			children.add(children.indexOf(structure), node);
		else
			children.add(node);
		node.parent = this;
	}

	// create a empty node of given keyword and type on top
	public VisNode create(String type, String keyword) {
		// manually append new node as child
		visualiseTree(new Node(0, keyword, type), null);
		// The type must be one the factory builds a node for, because lastVisNode is used here
		// unchecked.
		client.setViewpoint(lastVisNode.position, 1, false);
		
		return lastVisNode;
	}

	// fetch a subgraph asynchronously, and attach to given source node
	public void fetch(String text, String keyword, VisNode sourceNode) {
		// fetch new graph asynchronously and append result to mouse node
		String url = buildQuery(text, keyword);

		Logger.log(Prefs.current.user, "[top, get, " + text + ", " + keyword + ", 0, 0, 0, 0]");

		fetch(url, sourceNode);
	}
	
	void fetch(String url, VisNode sourceNode) {

		// This is recorded even on a cache hit, so a later result attaches below the most recent
		// requester.
		sourceNodesBySource.put(url, sourceNode);
		VisNode n = nodesBySource.get(url);

		// if a graphics node for this url has been created before, 
		// show it again instead of fetching the graph again.
		if(n != null) {
			client.setViewpoint(n.position, 1, false);
		} else {
			Source s = Source.runSource(url);
			fetchers.add(s);
		}
	}
	
	String buildQuery(String text, String keyword) {		

		try {
			// Only the keyword is URL-encoded, so text must already be URL-safe. The keyword fills
			// both the keyword and URL parameters.
			return Prefs.current.baseURL + "graph.php?action=getgraph&source=" + text + 
					"&keyword=" + URLEncoder.encode(keyword, "utf8") + "&URL=" + URLEncoder.encode(keyword, "utf8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	// turn tree into visnodes and position the newly created top node
	void visualiseTree(Node node, VisNode previous) {

		// select parent node and position to fetch result of
		VisNode parent	= this;
		Vector3f pos 	= null;

		// Container types are placed next to their opener. Every other result is stacked 45 units
		// higher along the epicenter's y.
		if(node.type.equals("keycloud") || node.type.equals("imagefield") || node.type.equals("obj") || node.type.equals("ical") ) {

			// put containers next to previous opened node if present
			if(previous != null) {
				parent = previous;

				// position result as child container
				pos = new Vector3f(parent.radius + 5, 0, 0);
			} else {
				// position next to mouse and make room for that subgraph
				pos = new Vector3f(client.mouseViewpoint);
				pos.z -= 50;
			}

		} else {
			epicenter.y += 45;
			pos = epicenter;
		}
		// visualise subtree as child container
		lastVisNode = null;
		visualiseSubtree(node, parent, new HashSet<Node>());

		// position resulting subtree
		if(lastVisNode != null)
			lastVisNode.position.set(pos);
	}
	
	// construct a graph from a fetched ontology
	void visualiseGraph(Graph g) {

		lastVisNode = new VisGraph(g, epicenter);
		lastVisNode.position.set(epicenter);
		add(lastVisNode);
	}

	// recursively walk a node tree and turn it into visnodes. The topmost created node is kept in lastVisNode.
	void visualiseSubtree(Node node, VisNode parent, HashSet<Node> known) {

		// known holds only the current recursion path because of the removal below. Cycles stop
		// here, but a node reached by two paths is built twice.
		if(known.contains(node))
			return;
		known.add(node);

		// keep track of URL of parent nodes
		if(node.type.equals("URL")) {
			parent.url = node.text;
		}

		// create appropiate visual node
		VisNode visNode = VisNodeFactory.create(node, new Vector3f());

		// walk subgraph
		for(Node child : node.children)
			visualiseSubtree(child, visNode != null ? visNode : parent, known);

		// after popping back, add new node to parent
		if(visNode != null)
			parent.add(visNode);

		// after popping back, keep track of most significant (root) node
		if(visNode != null)
			lastVisNode = visNode;

		known.remove(node);

	}

	// stop all pending fetch operations
	void killSelf() {
		// Results of pending fetches are dropped and never visualised.
		fetchers.clear();
		super.killSelf();
	}

	
}
