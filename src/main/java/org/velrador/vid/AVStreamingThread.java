package org.velrador.vid;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;

import net.sf.ffmpeg_java.AVCodecLibrary;
import net.sf.ffmpeg_java.AVFormatLibrary;

import org.velrador.util.HTTPUtils;
import org.velrador.util.Sleeper;
import org.velrador.vis.Prefs;
import org.lwjgl.openal.AL;

/** demuxes a media source with ffmpeg and feeds
 * audio and video packets to their decoding threads.
 */
public class AVStreamingThread extends Thread {

	public volatile boolean running = true;
	
	AVVideoThread videoThread;
	AVAudioThread audioThread;
	AVFormatLibrary.AVFormatContext formatCtx;
	int audioTrack, videoTrack;

	
	public AVStreamingThread(String url, int videobuffer) {
		super("Video: "+url);
		
		setDaemon(true);
		
		// Only non-http urls are passed through HTTPUtils.decode before opening.
		if(!url.matches("http.*"))
			url = HTTPUtils.decode(url);
		
		open(url, videobuffer);
		
		setPriority(3);
		
		// regularly check buffer states:
		if(Prefs.current.debug && audioThread != null && videoThread != null) {
			new Thread("AVProfiler") {
					public void run() {
						while(running) {
							Sleeper.sleep(100);
							System.out.println("bytes enqeued a: "+audioThread.bytes+" v:"+videoThread.bytes);
							System.out.println("         time    "+audioThread.time+"   "+videoThread.time);
						}
					}
				}.start();	
		}
	}

	
	void open(String url, int videobuffer) {
		
		PointerByReference inout = new PointerByReference(); 
		int ret = AV.FORMAT.av_open_input_file(inout, url, null, 0, null); 

		if(ret != 0)
			throw new RuntimeException("Couldn't open "+url);
		if(inout.getValue() == Pointer.NULL)
			throw new RuntimeException("Couldn't open (null)  "+url);
		
		formatCtx = new AVFormatLibrary.AVFormatContext(inout.getValue());

		synchronized(AV.CODEC) {
			if(AV.FORMAT.av_find_stream_info(formatCtx) < 0) {
				close();
				throw new RuntimeException("No stream info");
			}
			
			if(Prefs.current.verbose)
				AV.FORMAT.dump_format(formatCtx, 0, url, 0);
		}
				
		videoTrack = audioTrack = -1;
		
		Pointer[] streams = formatCtx.getStreams();
		for(int i=0; i<formatCtx.nb_streams; i++) {
			AVFormatLibrary.AVStream str = new AVFormatLibrary.AVStream(streams[i]);
			AVCodecLibrary.AVCodecContext ctx = new AVCodecLibrary.AVCodecContext(str.codec);
			// Integer division: a time base of 1/90000 gives 90000 units per second, while
			// 1001/30000 gives 29.
			int timebase = str.time_base.den / str.time_base.num;
			
			if(Prefs.current.verbose) System.out.println(i+" tb: "+timebase);
			
			// A stream whose codec cannot be opened is only logged, so the other track can still
			// play.
			try {
				// codec type 0: video
				if(ctx.codec_type == 0
						&& videoTrack < 0) {
					videoThread = new AVVideoThread(ctx, videobuffer, timebase);
	
					// set only once the decoder opened, so a later video stream can still be tried
					videoTrack = i;

					if(Prefs.current.verbose) System.out.print(" got video. ");
				}
	
				// codec type 1: audio
				if(ctx.codec_type == 1
						&& audioTrack < 0 && Prefs.current.sound && AL.isCreated()) {
					audioThread = new AVAudioThread(ctx, timebase) {
						// use audio time as clock for video:
						void tick(long t) {
							if(videoThread != null)
								videoThread.time = t;
						}
					};
	
					audioTrack = i;

					if(Prefs.current.verbose) System.out.print(" got audio. ");
				}
			} catch (Exception e) {
				System.out.println(e);
			}
		}
		
		// At least one track must have opened; else the file is closed again.
		if(audioTrack == -1  && videoTrack == -1) {
			close();
			throw new RuntimeException("No audio/video stream @"+url);
		}
		
	}

	
	/** read packets and add them to the queue of the corresponding AVxxxThread */
	public void run() {

		// A queued packet belongs to its stream thread, so a pooled one replaces it; packets of
		// unused streams are freed and their struct is read into again.
		AVFormatLibrary.AVPacket packet = new AVFormatLibrary.AVPacket();

		while (running && AV.FORMAT.av_read_frame(formatCtx, packet) >= 0) {

			if(videoThread != null && packet.stream_index == videoTrack) {
				videoThread.add(packet);
				packet = videoThread.getFree();
	        } else
	        	
	        if(audioThread != null && packet.stream_index == audioTrack) {
	        	audioThread.add(packet);
				packet = audioThread.getFree();
	        } else
	        	packet.destruct.callback(packet);
			
		}
		
		if(Prefs.current.debug) System.out.println("Stream finished.");
		
		// On natural end of input the decoders drain their queues and are awaited; if running was
		// cleared, close() stops them instead.
		if(running) {
			if(videoThread != null) videoThread.finished = true;
			if(audioThread != null) audioThread.finished = true;

			try {
				if(videoThread != null) videoThread.join();
				if(audioThread != null) audioThread.join();
			} catch (Exception e) { throw new RuntimeException(e); }
		}
		
		running = false;
		close();
		
	}

	public void setPlaying(boolean play) {
		if(videoThread != null) videoThread.setPlaying(play);
		if(audioThread != null) audioThread.setPlaying(play);
	}

	public synchronized void start() {
		// decoders first: the demuxer may reach the end and join them before start() returns
		if(audioThread != null) audioThread.start();
		if(videoThread != null) videoThread.start();
		
		super.start();
	}

	/** get next frame. */
	public ByteBuffer getFrame(float dt) {
		
		// The first frame request starts all threads.
		if(getState() == Thread.State.NEW)
			start();

		// advance video clock
		videoThread.time += dt*1000;
		
		// Each frame is handed out once; later calls return null until out is set again.
		ByteBuffer out = videoThread.out;
		videoThread.out = null;			
		return out;
	}

	public void freeFramebuffer() {
		videoThread.freeFramebuffer();
	}

	public int getAudioSource() {
		return (audioThread != null)?audioThread.alThread.source : 0;
	}

	public short[] getAudioSamples() {
		return (audioThread != null)?audioThread.alThread.samples : null;
	}



	/** release format, lib and files */
	protected void close() {
		try {
			if(videoThread != null) {
				videoThread.setRunning(false);
				videoThread.join();
			}
			
			if(audioThread != null) {
				audioThread.setRunning(false);
				audioThread.join();
			}
			
			if(formatCtx != null) {
			
				synchronized(AV.FORMAT) {
					AV.FORMAT.av_close_input_file(formatCtx);
	
					formatCtx = null;
				}
			}

			if(Prefs.current.debug) System.out.println("Stream down!");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// let orphaned threads end.
		running = false;
	}
	
}
