/*
 * Checks that an ALAudioThread asked for 8-bit stereo at 22050 Hz sets itself up as 8-bit mono at
 * 44100 Hz, running on OpenAL's null output.
 */
package org.elvator.al;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;

class ALAudioThreadTest {

	@Test
	void eightBitStereoPlaysAsMonoAtTwiceTheRate() throws Exception {
		TestAL.create();
		ALAudioThread t = new ALAudioThread(22050, 8, 2) {
			protected ByteBuffer poll() {
				return null;
			}
		};
		assertEquals(AL10.AL_FORMAT_MONO8, t.format);
		assertEquals(44100, t.samplingRate);
		AL10.alDeleteSources(t.source);
	}
}
