package org.velrador.vis.visnode;

/**
 * Marks nodes that are part of the user interface rather than of the visualised data.
 */
public interface VisUI {
}
