package org.velrador.util;

/**
 * Thread.sleep without the checked exception.
 */
public class Sleeper {

	/** Sleeps ms milliseconds; an interrupt ends the sleep early and stays flagged on the thread. */
	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
