/*
 * A Random whose next(bits) runs a 48-bit linear congruential step on its own seed field, which
 * starts from a shared incremented counter plus System.nanoTime().
 */
package org.velrador.util;

import java.util.Random;

public class FastRandom extends Random {
	long seed = ++seedUniquifier + System.nanoTime();
	
	private static final long multiplier = 0x5DEECE66DL;
	private static final long addend = 0xBL;
	private static final long mask = (1L << 48) - 1;

	public FastRandom() {
		super();
		seed = (seed ^ multiplier) & mask;
	}
	
	private static volatile long seedUniquifier = 8682522807148012L;
	
	protected int next(int bits) {
		seed = (seed * multiplier + addend) & mask;
		return (int) (seed >>> (48 - bits));
	}
}
