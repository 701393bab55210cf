/*
 * Decodes a short test clip through AVStreamingThread and AVImageLoader and checks four things:
 * the playback frame size and frame count, audio decoded to 16-bit PCM, thumbnail scaling bounded
 * by Prefs.current.thumbpixels, and the error messages for sources that cannot be played.
 * TestAL.create runs once before all tests so that audio output is available.
 */
package org.velrador.vid;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import net.sf.ffmpeg_java.AVFormatLibrary;

import org.elvator.al.TestAL;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.velrador.vis.Prefs;

class AVStreamingThreadTest {

	/** 1 s, 64x48 at 10 fps, mono 22050 Hz */
	static final String CLIP = "src/test/resources/org/velrador/vid/clip.mp4";

	@BeforeAll
	static void sound() throws Exception {
		TestAL.create();
	}

	@Test
	void playsFramesOfTheClipsSize() throws Exception {
		AVStreamingThread s = new AVStreamingThread(CLIP, 1000000);
		assertNotNull(s.audioThread);
		assertEquals(64, s.videoThread.width);
		assertEquals(48, s.videoThread.height);

		int frames = 0;
		// Polls every 20 ms until the stream stops, but gives up after 10 s. The 1 s clip at 10
		// fps gives at most 10 frames, and a lower bound of 5 allows for dropped frames.
		for (long end = System.currentTimeMillis() + 10000; s.running && System.currentTimeMillis() < end;) {
			ByteBuffer b = s.getFrame(0.02f);
			if (b != null) {
				// Four bytes per pixel: 64 * 48 * 4 = 12288 bytes.
				assertEquals(64 * 48 * 4, b.remaining());
				frames++;
			}
			Thread.sleep(20);
		}
		assertFalse(s.running, "stream ends");
		assertTrue(frames >= 5 && frames <= 10, frames + " frames");
	}

	@Test
	void decodesAudioTo16BitPcm() {
		AVStreamingThread s = new AVStreamingThread(CLIP, 1000000);
		AVFormatLibrary.AVPacket p = new AVFormatLibrary.AVPacket();
		int bytes = 0;
		// Reads packets straight from formatCtx and decodes only those on the audio track, without
		// using the playback thread. The expected total is 22050 * 2 = 44100 bytes, within 7350.
		while (AV.FORMAT.av_read_frame(s.formatCtx, p) >= 0)
			if (p.stream_index == s.audioTrack)
				bytes += s.audioThread.decodeAudio(p).remaining();
		s.close();
		// one second of mono 16 bit, give or take the encoder's padding
		assertEquals(22050 * 2, bytes, 22050 * 2 / 6);
	}

	@Test
	void thumbnailKeepsToThumbpixels() {
		int thumbpixels = Prefs.current.thumbpixels;
		// A cap of 1000 pixels with a 4:3 shape allows a size such as 36x27 = 972, which lies
		// inside the asserted range of 900 to 1000.
		Prefs.current.thumbpixels = 1000;
		try {
			AVImageLoader thumb = new AVImageLoader(CLIP, true);
			assertTrue(thumb.width * thumb.height <= 1000 && thumb.width * thumb.height > 900);
			assertEquals(4f / 3, (float) thumb.width / thumb.height, 0.05f);
			assertEquals(thumb.width * thumb.height * 4, thumb.pixels.remaining());
			assertNull(thumb.loader.formatCtx, "file closed");
			thumb.free();
		} finally {
			Prefs.current.thumbpixels = thumbpixels;
		}
		// Without the thumbnail flag, the clip keeps its full 64x48 size.
		AVImageLoader large = new AVImageLoader(CLIP, false);
		assertEquals(64, large.width);
		assertEquals(48, large.height);
		large.free();
	}

	@Test
	void unopenableSourcesThrow() {
		RuntimeException e = assertThrows(RuntimeException.class, () -> new AVStreamingThread("target/none.mp4", 1000));
		assertTrue(e.getMessage().startsWith("Couldn't open"), e.getMessage());

		// a sound file without sound to play gives no stream
		Prefs.current.sound = false;
		try {
			e = assertThrows(RuntimeException.class, () -> new AVStreamingThread("sound/ja.wav", 1000));
			assertTrue(e.getMessage().startsWith("No audio/video stream"), e.getMessage());
		} finally {
			Prefs.current.sound = true;
		}
	}
}
