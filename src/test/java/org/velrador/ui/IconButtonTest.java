/*
 * Checks that an IconButton made without an image has a preferred size of zero by zero.
 */
package org.velrador.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;

import org.junit.jupiter.api.Test;

class IconButtonTest {

	@Test
	void aButtonWithoutImageHasTheComponentsSize() {
		assertEquals(new Dimension(0, 0), new IconButton(null, "tip").getPreferredSize());
	}
}
