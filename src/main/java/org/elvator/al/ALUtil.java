package org.elvator.al;

import static org.lwjgl.openal.AL10.*;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.IntBuffer;

import javax.sound.sampled.AudioSystem;

import org.lwjgl.BufferUtils;
import org.lwjgl.LWJGLException;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.util.WaveData;

/**
 * OpenAL helpers: sources, buffers, WAV files.
 */
public class ALUtil {

	/**
	 * Opens OpenAL, and closes its device at exit: OpenAL's own exit clean-up would pull the
	 * backend from under its still mixing thread. Streams are left on no context.
	 */
	public static void create() throws LWJGLException {
		AL.create();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				synchronized (AL10.class) {
					ALC10.alcMakeContextCurrent(null);
					ALC10.alcDestroyContext(AL.getContext());
					ALC10.alcCloseDevice(AL.getDevice());
				}
			}
		});
	}

	/**
	 * a new source. Its volume does not fall off with distance: the listener stays at the origin
	 * while the scene moves around it.
	 */
	public static int createSource() {
		IntBuffer b = BufferUtils.createIntBuffer(1);
		alGenSources(b);
		alSourcef(b.get(0), AL_ROLLOFF_FACTOR, 0);
		return b.get(0);
	}

	/** a buffer holding the sound, 0 for none (the source stays silent) */
	public static int createBuffer(WaveData wav) {
		if (wav == null)
			return 0;
		IntBuffer b = BufferUtils.createIntBuffer(1);
		alGenBuffers(b);
		alBufferData(b.get(0), wav.format, wav.data, wav.samplerate);
		wav.dispose();
		return b.get(0);
	}

	/** a WAV from a file path or URL, null if it can't be read */
	public static WaveData loadWav(String wav) throws MalformedURLException {
		URL url = wav.matches("\\w\\w+:.*") ? new URL(wav) : new File(wav).toURI().toURL();
		// WaveData.create(URL) reaches into the JDK's internals, which Java 9+ keeps closed.
		try {
			return WaveData.create(AudioSystem.getAudioInputStream(url));
		} catch (Exception e) {
			System.out.println("Can't load "+wav+": "+e);
			return null;
		}
	}
}
