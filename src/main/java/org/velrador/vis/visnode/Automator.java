/*
 * Drives the camera through the graph on its own whenever the user leaves the viewpoint alone:
 * each frame renderSelf steps a state machine that picks a nearby node by random walk, flies
 * there, then fetches for keywords or clicks images, and follows the newest node a fetch produced.
 * time is the dt summed since the last state change and serves as the FETCH timeout.
 */
package org.velrador.vis.visnode;

import java.awt.event.MouseEvent;
import java.util.List;

import org.velrador.vis.Prefs;
import org.velrador.vis.VisEvent;
import org.lwjgl.util.vector.Vector3f;

// parking node to control automatic behaviour of huge graphs
public class Automator extends VisNode implements VisUI {
    VisNode focus;
    final int IDLE = 1;
    final int ATTEND = 2;
    final int FETCH = 3;
    final int FETCHED = 4;
    int state = IDLE;

    long lastclicktime = 0;
    float time = 0;

    final float P_CHILD = 0.9f;
    final float P_PARENT = 0.4f;

    /**
     * Only these exact classes are travel targets; loveClass compares with ==, so subclasses do
     * not count.
     */
    final Class goodClasses[] = { VisText.class, VisKeyword.class,
            VisImage.class, VisImagefield.class, VisKeycloud.class

    };

    public Automator() {
        super(null, new Vector3f());
        radius = Float.POSITIVE_INFINITY;
    }

    void renderSelf() {
        VisRoot root = getRoot();

        if (root.client.timeSinceVpMove < 10){
            // inactuate automator while user is moving around
            return;
        }
        time += root.client.dt;

        if (focus == null) {
            focus = root;
        }

        switch (state) {
        case IDLE:
            focus = travel(focus);
            if (Prefs.current.verbose)
                System.out.println("traveling to " + focus);
            root.client.setViewpoint(focus.traverse(root, new Vector3f()),
                    0.07f, true);

            // Clears the HUD on about one travel in five.
            if (Math.random() > 0.8)
                root.client.hud.clear();

            state(ATTEND);
            break;
        case ATTEND:
            // Waits until the viewpoint transition has finished before acting on the focus.
            if (root.client.transViewpoint == null) {
                if (focus instanceof VisKeyword) {
                    String keyword = ((VisKeyword) focus).keyword;
                    root.fetch(getRandomSource(((VisKeyword) focus)), keyword,
                            focus);

                    state(FETCH);
                } else if (focus instanceof VisImagefield
                        || focus instanceof VisImage) {
                    ((VisNodeMousable) focus).handleEvent(new VisEvent(
                            MouseEvent.MOUSE_CLICKED, focus, null, null, 0));
                    state(IDLE);
                } else {
                    state(IDLE);
                }
            }
            break;
        case FETCH:
            // A viewpoint transition starting after the fetch is taken as the sign that new nodes
            // arrived; with none by a time of 10 it gives up.
            if (root.client.transViewpoint != null)
                state(FETCHED);
            if (time > 10)
                state(IDLE);
            break;
        case FETCHED:
            if (root.client.transViewpoint == null) {
                // lastVisNode becomes the next focus so the walk continues from the fresh results.
                if (root.lastVisNode != null) {
                    focus = root.lastVisNode;
                    state(IDLE);
                } else {
                    state(IDLE);
                }
            }
            break;
        }
    }

    void state(int state) {
        time = 0;
        this.state = state;
    }

    VisNode comeFrom = null;

    VisNode travel(VisNode cur) {
        VisRoot root = getRoot();
        VisNode to = cur;
        VisNode from = cur;

        int counter = 0;
        // Each step draws r once: above 0.6 it moves to the parent, below 0.9 to a random child,
        // so r=0.75 does both and lands on a sibling or back on the same node. After 16 rejected
        // steps it stays at cur.
        while (to == root || to == cur || to == comeFrom || !loveClass(to.getClass())) {
            if (counter++ > 15)
                return cur;
            double r = Math.random();
            if (r > (1 - P_PARENT) && to.parent != null)
                to = to.parent;
            if (r < P_CHILD)
                to = getRandomChild(to);
        }
        // Remembering the start keeps the next walk from going straight back to it.
        comeFrom = from;
        return to;
    }

    VisNode getRandomChild(VisNode n) {
        double r = Math.random();
        // A leaf is returned unchanged.
        if (n.children.size() > 0)
            n = n.children.get((int) (r * n.children.size()));
        return n;
    }

    String getRandomSource(VisKeyword kw) {
        List<String> mi = kw.menuitems;
        // menuitems must not be empty, else the index lookup fails.
        return mi.get((int) (Math.random() * mi.size()));
    }

    boolean loveClass(Class class1) {
        for (Class class2 : goodClasses) {
            if (class2 == class1)
                return true;

        }
        return false;
    }
}
