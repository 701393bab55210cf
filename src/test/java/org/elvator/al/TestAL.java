package org.elvator.al;

import org.lwjgl.openal.AL;

import com.sun.jna.Library;
import com.sun.jna.Native;

/** OpenAL for tests, playing into OpenAL Soft's null output: CI has no sound card. */
public class TestAL {

	interface C extends Library {
		int setenv(String name, String value, int overwrite);
	}

	public static void create() throws Exception {
		if (AL.isCreated())
			return;
		Native.load("c", C.class).setenv("ALSOFT_DRIVERS", "null", 1);
		ALUtil.create();
	}
}
