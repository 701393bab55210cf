/*
 * Decodes one audio stream's queued packets and plays them through an OpenAL thread. The inner
 * ALAudioThread's poll takes the next packet from the inherited queue, reports its timestamp in
 * milliseconds through tick, and returns the bytes decoded into one native buffer that every call
 * reuses. run lends its own thread to the AL loop and releases the codec and the buffer once that
 * loop returns. The play and run flags are copied into the AL thread.
 */
package org.velrador.vid;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;

import net.sf.ffmpeg_java.AVCodecLibrary;
import net.sf.ffmpeg_java.AVFormatLibrary;

import org.elvator.al.ALAudioThread;
import org.velrador.vis.Prefs;

/** decodes an audio stream and plays it through OpenAL. */
public class AVAudioThread extends AVStreamThread {

	static final int AUDIO_BUFFER = 500000;

	ALAudioThread alThread;
	
	public AVAudioThread(AVCodecLibrary.AVCodecContext ctx, int timebase) {
		super("AVAudioThread", ctx, AUDIO_BUFFER);
		
		setPriority(9);
		
		this.timebase = timebase;
		
		int rate     = ctx.sample_rate;
		int bits     = 16; // the decoder gives 16 bit samples, whatever the codec's coded bits
		int channels = ctx.channels;
		alThread = new ALAudioThread(rate, bits, channels) {
			
			// feed decoded packets to OpenAL:
			@Override
			protected ByteBuffer poll() {
				
				AVFormatLibrary.AVPacket packet = AVAudioThread.this.poll();
				
				if(packet != null) {
					// Timestamp to milliseconds: pts 45000 with timebase 90000 gives
					// 45000*1000/90000 = 500 ms.
					tick(packet.pts * 1000L / timebase);
					return AVAudioThread.this.decodeAudio(packet);
				} else if(AVAudioThread.this.finished)
					running = false;

				// Null means no data yet; when the demuxer has also marked the stream finished,
				// clearing running ends the AL loop so run can close.
				return null;
			}

			public void tick(long cur) {
				AVAudioThread.this.tick(cur);
				AVAudioThread.this.time = cur;
			}
		};
		
		synchronized(AV.UTIL) {
			// SAMPLES is already set here because field initialisers run before the constructor
			// body.
			decoded = AV.UTIL.av_malloc(SAMPLES);
		}
	}
	

	/** pause or resume playback. */
	@Override
	void setPlaying(boolean v) {
		super.setPlaying(v);
		alThread.playing = v;
	}

	public void run() {
		
		alThread.run();
		
		close();
	}
	
	/** stop playback thread as well. */
	@Override
	void setRunning(boolean v) {
		super.setRunning(v);
		alThread.running = v;
	}

	@Override
	protected void close() {
		if(Prefs.current.debug) System.out.println("AVAudio finished.");
				
		super.close();
		

		synchronized(AV.UTIL) {
			AV.UTIL.av_free(decoded);
		}
	
		if(Prefs.current.debug) System.out.println("AVAudio down!");
	}

	final int SAMPLES = 192000;
	Pointer decoded;
	
	ByteBuffer decodeAudio(AVFormatLibrary.AVPacket packet) {
		
		IntByReference inout = new IntByReference(SAMPLES);
		// inout carries the buffer capacity in and the decoded byte count out; the packet is
		// recycled right after.
		AV.CODEC.avcodec_decode_audio2(ctx, decoded, inout, packet.data, packet.size);
		free(packet);

		// The view covers only the decoded bytes and is overwritten by the next decode.
		return decoded.getByteBuffer(0, inout.getValue());
	}

}
