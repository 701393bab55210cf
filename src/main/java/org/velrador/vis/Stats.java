package org.velrador.vis;

/**
 * Counters of the frame being drawn, reset by nextFrame().
 */
public class Stats {

	public static Stats current = new Stats();

	public int frames; //!< frames started so far
	public int eventCount; //!< GUI events handled this frame
	public int nodesTested; //!< nodes tested against the frustum this frame
	public int nodesRendered; //!< nodes found visible and drawn this frame

	/** Starts counting a new frame. */
	public void nextFrame() {
		frames++;
		eventCount = 0;
		nodesTested = 0;
		nodesRendered = 0;
	}

	public String toString() {
		return "frame " + frames + ": " + eventCount + " events, " + nodesTested + " nodes tested, " + nodesRendered + " rendered";
	}
}
