/*
 * Keeps per-key counts as the map's values; total rises by one per add call, even when a weight w
 * is added.
 */
package org.velrador.util;

import java.util.HashMap;

public class Counter<T> extends HashMap<T, Integer>
{
	public int total;

	// ------------------------------ Methods ------------------------------- //

	public void add(T o) {
		if (!containsKey(o))
			put(o,1);
		else
			put(o,get(o)+1);
		total++;
	}
	
	public void add(T o, int w) {
		if (!containsKey(o))
			put(o, w);
		else
			put(o, get(o) + w);
		total++;
	}
	
}
