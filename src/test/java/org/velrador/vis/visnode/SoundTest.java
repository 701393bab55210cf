/*
 * Plays a WAV through OpenAL with Sound after TestAL.create. A readable file gets a nonzero buffer
 * attached to a playing source; a missing file leaves buffer 0 and nothing playing. Each test
 * releases its sound with killSelf.
 */
package org.velrador.vis.visnode;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.openal.AL10.*;

import org.elvator.al.TestAL;
import org.junit.jupiter.api.Test;

class SoundTest {

	@Test
	void triggerPlaysTheWav() throws Exception {
		TestAL.create();
		Sound s = new Sound("sound/ja.wav");
		s.trigger();
		assertNotEquals(0, s.buffer);
		assertEquals(AL_PLAYING, alGetSourcei(s.source, AL_SOURCE_STATE));
		assertEquals(s.buffer, alGetSourcei(s.source, AL_BUFFER));
		s.killSelf();
	}

	@Test
	void missingWavStaysSilent() throws Exception {
		TestAL.create();
		Sound s = new Sound("sound/none.wav");
		s.trigger();
		assertEquals(0, s.buffer);
		assertNotEquals(AL_PLAYING, alGetSourcei(s.source, AL_SOURCE_STATE));
		s.killSelf();
	}
}
