package org.elvator.al;

import static org.lwjgl.openal.AL10.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.elvator.gl.Buffers;
import org.velrador.util.Sleeper;
import org.velrador.vis.Prefs;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;

/**
 * Plays audio from poll() through one OpenAL source, refilling each processed buffer with the next
 * block, or with silence when poll() has nothing, so the queue never runs dry.
 */
public abstract class ALAudioThread extends Thread {

	// chunks smaller than this get additional buffers.
	final int BUFFER_THRESHOLD = 1024;

	// after init, we expect to have that much audio data buffered.
	final int BUFFER = 65536;
	
	ByteBuffer silence;
	
	// --- simple OpenAL audio output

	// our OpenAL source
	public int source = -1;

	// player thread is running if true. Initially true, but may be cleared so we can shut down.
	public volatile boolean running= true;
	
	// playback enabled?
	public boolean playing = true;

	// the block queued last, as 16 bit samples, so it can be shown
	public short[] samples;

	int samplingRate;
	int format;
	int bytes;
	
	// get next audio sample, or null if none is available.
	protected abstract ByteBuffer poll();
	
	public ALAudioThread(int samplingRate, int bits, int channels) {
		super("AudioThread");
		setDaemon(true);
		setPriority(Thread.MAX_PRIORITY);

		this.samplingRate = samplingRate;
		source = ALUtil.createSource();

		if (bits == 16) {
			if (channels == 2) {
				// interleaved stereo is played as mono at twice the rate
				format = AL10.AL_FORMAT_MONO16;
				// A 22050 Hz stereo stream is queued at 44100 Hz; bytes holds the 4-byte frame
				// size.
				this.samplingRate *= 2;
				this.bytes = 4;
			} else {
				format = AL10.AL_FORMAT_MONO16;
				this.bytes = 2;
			}
		} else if (bits == 8) {
			if (channels == 2) {
				// interleaved stereo is played as mono at twice the rate, as with 16 bit
				format = AL10.AL_FORMAT_MONO8;
				this.samplingRate *= 2;
				this.bytes = 2;
			} else {
				format = AL10.AL_FORMAT_MONO8;
				this.bytes = 1;
			}
		} else {
			throw new RuntimeException("invalid channels: " + channels
					+ " @ " + bits + " bit.");
		}
	}

	/**
	 * create and fill buffers.
	 */
	void initBuffers(int bufferSize) {
		// Direct buffers start zeroed, so these 4096 bytes play as silence without being filled.
		silence = ByteBuffer.allocateDirect(4096);
		silence.clear();
			
		silence.rewind();
		
		// compute number of buffers needed to buffer BUFFER samples.
		int buffers = 10;
		// Only small chunks add buffers: 512-byte chunks give 10 + 65536/512 = 138 buffers; chunks
		// of 0 or at least 1024 bytes keep 10.
		if( bufferSize>0 && bufferSize < BUFFER_THRESHOLD)
			buffers += BUFFER / bufferSize;
		
		if(Prefs.current.debug) System.out.println("got "+buffers+" audio buffers.");
		
		// allocate and enqueue buffers
		IntBuffer bb = Buffers.wrap(new int[buffers]);
		alGenBuffers(bb);
		int[] bbNative = new int[buffers];
		bb.get(bbNative);
		
		for (int i : bbNative) {
			alBufferData(i, format, silence, samplingRate);
		}
		// bb.get() left the position at the limit; without rewind the queue call would see no
		// buffer names.
		bb.rewind();
		alSourceQueueBuffers(source, bb);
	}

	/**
	 * release a buffer, fill it with next block from player, and requeue it.
	 * @param b next block of audio data
	 */
	void requeue(ByteBuffer b) {
		IntBuffer p = Buffers.wrap(new int[1]);
		
		// release a buffer
		alSourceUnqueueBuffers(source, p);

		alBufferData(p.get(0), format, b, samplingRate);

		p.rewind();
		alSourceQueueBuffers(source, p);

		short[] s = new short[b.remaining() / 2];
		b.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer().get(s);
		samples = s;

	}

	public void run() {
		ByteBuffer b;
		
		// wait until there is data to determine its size.
		while ((b = poll()) == null)
			Sleeper.sleep(1);

		// init buffers
		initBuffers(b.remaining());

		// start playing
		alSourcePlay(source);
		
		// skip the next block.
		poll();

		// Ends when running is cleared or the OpenAL context is destroyed.
		while (running && AL.isCreated()) {
			// control pause state
			int state = alGetSourcei(source, AL_SOURCE_STATE);

			if (playing && state != AL_PLAYING)
				alSourcePlay(source);
			else if (!playing && state == AL_PLAYING)
				alSourcePause(source);

			// requeue stale buffer
			if (alGetSourcei(source, AL_BUFFERS_PROCESSED) > 0) {
				if ((b = poll()) != null) {
					requeue(b);
				} else {
					// A processed buffer must be refilled before requeueing, so silence stands in
					// for missing data.
					requeue(silence);
				}
			}

			// let the lwjgl update audio!
			Sleeper.sleep(1);
		}
		// shut us down.
		running = false;
		
		if(Prefs.current.debug)System.out.println("Audio finished.");
		
		// Teardown holds the AL10 class monitor, so it cannot interleave with other code locking
		// the same monitor.
		synchronized (AL10.class) {
			// stop and unqueue all buffers
			alSourceStop(source);
			// Sized from the queued count after stopping, so processed and pending buffers are all
			// unqueued and deleted.
			IntBuffer queued = Buffers.wrap(new int[alGetSourcei(source, AL_BUFFERS_QUEUED)]);
			alSourceUnqueueBuffers(source, queued);
			alDeleteBuffers(queued);
		}

		if(Prefs.current.debug)System.out.println("Audio down!");
	}
}
