package org.velrador.vis.source;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashSet;

import org.elvator.graph.Edge;
import org.elvator.graph.Graph;
import org.elvator.graph.GraphNode;
import org.elvator.graph.Node;
import org.velrador.util.HTTPUtils;

public class SourceServer extends Source {
    /**
     * Downloads and parses the graph, then rebuilds it as a Node tree starting at the graph root.
     */
    void buildTree() throws IOException {
        BufferedReader br = HTTPUtils.connect(url, silent);
        Graph graph = new Graph(br, silent);

        // An empty graph has no root, and then root is left unset.
        if (graph.root != null)
            recurse(graph.root, null, new HashSet<Integer>());
    }

    // tree traversal needs caution: nodes on the current path are tracked
    // in a hashset so cycles are not followed.
    void recurse(GraphNode node, Node visParent, HashSet<Integer> labels) {
        // prevent endless recursion
        if (labels.contains(node.id))
            return;
        labels.add(node.id);

        // create VisNode tree-alike structure
        Node vn = new Node(node.id, node.text, node.type);
        if (visParent != null)
           visParent.add(vn);
        else
            root = vn;

        // recurse to children
        for (Edge e : node.edges) {
            // Only the far ends of edges are followed. Edges whose source is this node are
            // skipped.
            if (e.from != node)
                recurse(e.from, vn, labels);
        }

        // Removing the id on return means only the current path is tracked. A node reached by two
        // paths is added twice, and only true cycles are cut.
        labels.remove(node.id);
    }

}
