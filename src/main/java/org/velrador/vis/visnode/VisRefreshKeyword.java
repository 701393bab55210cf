package org.velrador.vis.visnode;

import java.util.HashSet;

import org.elvator.graph.Node;
import org.velrador.vis.source.Source;
import org.lwjgl.util.vector.Vector3f;

/**
 * Refetches its url about every 5 units of client time and adds any fetched root children whose
 * ids are not yet shown. The timer starts again only after a fetch has finished, so at most one
 * fetch is pending.
 */
public class VisRefreshKeyword extends VisKeyword {

	Source s;

	float refresh;

	public VisRefreshKeyword(Node n, Vector3f p) {
		super(n,p);
	}
	public void renderSelf() {
		super.renderSelf();

		refresh += getRoot().client.dt;

		// While a fetch is pending, refresh keeps growing but cannot start another one.
		if(refresh > 5 && s == null) {
			s = Source.runSource(url);
			refresh = 0;
		}

		if(s != null && s.finished) {

			HashSet<Object> nodes = new HashSet<Object>();
			for(VisNode n : children)
				nodes.add(n.node.id);

			// add new nodes; a failed fetch brings none
			if(s.root != null)
			for(Node n : s.root.children) {
				if(!nodes.contains(n.id))
					getRoot().visualiseSubtree(n, this, new HashSet<Node>());
			}
			
			// Unlocks the layout so the newly added nodes get placed.
			layoutLocked = false;

			s = null;

		}

	}

}
