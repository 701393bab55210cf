package org.velrador.vid;

import java.util.LinkedList;
import java.util.List;

import net.sf.ffmpeg_java.AVCodecLibrary;
import net.sf.ffmpeg_java.AVFormatLibrary;

import org.velrador.util.Sleeper;

/** root-class for audio and video streams.
 * synchronizes and handles packetpool and decoder-init.
 */
public abstract class AVStreamThread extends Thread{

	protected volatile boolean running = true;
	protected boolean playing = true;
	volatile boolean finished = false;
	
	/** current presentation time */
	long time;

	/** units per seconds */
	long timebase = 1;
	
	/** codec-context */
	AVCodecLibrary.AVCodecContext ctx;
	
	/** pool allocation */
	int bytes;
	
	/** max bytes stored in pool */
	int limit;
	
	private List<AVFormatLibrary.AVPacket> queue = new LinkedList<AVFormatLibrary.AVPacket>();
	private List<AVFormatLibrary.AVPacket> free  = new LinkedList<AVFormatLibrary.AVPacket>();
	
	
	/**
	 * limit caps the bytes queued but not yet polled. The codec is opened here, so a failure
	 * throws before the thread starts.
	 */
	public AVStreamThread(String name, AVCodecLibrary.AVCodecContext ctx, int limit) {
		super(name);
		setDaemon(true);
		
		setPriority(4);

		this.limit = limit;
		this.ctx = ctx;
		
		if(ctx.codec_id == 0) 
			throw new RuntimeException("Unknown codec.");
		
		// Opening and closing codecs is serialised on AV.CODEC across all stream threads.
		synchronized(AV.CODEC) {
			AVCodecLibrary.AVCodec codec = AV.CODEC.avcodec_find_decoder(ctx.codec_id);
			if(AV.CODEC.avcodec_open(ctx, codec) < 0)
				throw new RuntimeException("Could not open codec.");
		}
	}
	
	void setPlaying(boolean v) {
		playing = v;
	}
	
	void setRunning(boolean v) {
		running = v;
	}

	protected void close() {
		flush();
		synchronized(AV.CODEC) {
			AV.CODEC.avcodec_close(ctx);
		}
	}
	
	/** override to track audio time */
	void tick(long cur) {}
	
	
	// -- queueing, synchronized by mutex --
	
	/** add packet to queue */
	void add(AVFormatLibrary.AVPacket packet) {
		
		// The producer waits outside the lock while the pool holds more than limit bytes, so poll
		// can drain it meanwhile.
		while(bytes > limit)
			Sleeper.sleep(2);
		
		synchronized(this) {
			bytes += packet.size;
			
			// do not let ffmpeg free the packet:
			AV.FORMAT.av_dup_packet(packet);

			queue.add(packet);
		}
	}

	/** pick packet from queue. */
	synchronized AVFormatLibrary.AVPacket poll() {
		if(queue.size()>0) {
			AVFormatLibrary.AVPacket packet = queue.get(0);
		
			queue.remove(0);
			
			bytes -= packet.size;
			
			return packet;
		} else
			return null;
	}

	/** recylce packet */
	void free(AVFormatLibrary.AVPacket packet) {
		// explicitly free packet and data.
		packet.destruct.callback(packet); 
		
		synchronized(free) {
			free.add(packet);
		}
	}
	
	/** get recylced or new packet */
	synchronized AVFormatLibrary.AVPacket getFree() {
		// free is locked directly as well, because free() adds to it without holding this.
		synchronized(free) {
			
			if(free.size()>0) {
				AVFormatLibrary.AVPacket packet = free.get(0);
				free.remove(0);
	
				return packet;
			} else {
				return new AVFormatLibrary.AVPacket();
			}
		}
	}

	/** empty queue */
	synchronized void flush() {
		// Queued packets are discarded with their data; unlike free() they are not returned to the
		// pool.
		AVFormatLibrary.AVPacket p;
		while((p=poll())!=null)
			p.destruct.callback(p); 
	
	}
	
}
