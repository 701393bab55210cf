package org.velrador.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;

/** A Flow Layout that reports a fixed width and a height chosen so that the area is 30% bigger
 * than the minimum layout size, so components are more likely to be put in separate lines.
 */
public class FlowBreakLayout extends FlowLayout {
		
	int width;
	
	
	public FlowBreakLayout(int width) {
		this.width = width;
	}
	
	@Override
	public Dimension preferredLayoutSize(Container target) {
		Dimension result = super.minimumLayoutSize(target);	// compute the starting size
		// Example: a minimum of 200x20 gives area 5200. With width 500 the height is 10. A width
		// of 0 throws ArithmeticException.
		int targetArea = (int) (result.width * result.height * 1.3f);	// Make it 30% bigger
		result.width = width;
		result.height = targetArea/result.width;
		
		return result;
	}

}
