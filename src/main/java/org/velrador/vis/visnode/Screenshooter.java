package org.velrador.vis.visnode;

import org.velrador.ui.UIUtils;
import org.velrador.vis.Prefs;
import org.velrador.vis.VisClient;
import org.lwjgl.util.vector.Vector3f;

// disables hud for one frame, takes a screenshot in the next and restores the hud.
public class Screenshooter extends VisNode {
    boolean hudState;

    public Screenshooter() {
        super(null, new Vector3f());
        radius = Float.POSITIVE_INFINITY;
    }

    /**
     * If the hud is on, it is hidden and remembered, and the screenshot comes next frame. If it is
     * already off, the screenshot is taken at once and the hud stays off.
     */
    void renderSelf() {
        VisClient client = getRoot().client;
        if (Prefs.current.hud) {
            hudState = true;
            Prefs.current.hud = false;
        } else {
            UIUtils.screenshot(client.panel.getParent());
            Prefs.current.hud = hudState;
            parent.remove(this);
        }
    }

}
