package org.velrador.vid;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;

import net.sf.ffmpeg_java.AVCodecLibrary;
import net.sf.ffmpeg_java.AVFormatLibrary;
import net.sf.ffmpeg_java.SWScaleLibrary;

import org.velrador.util.Sleeper;

/** decodes a video stream to BGRA frames, keeping pace with the clock (time, ms). */
public class AVVideoThread extends AVStreamThread {

	/** AV_NOPTS_VALUE: packet without time stamp */
	static final long NOPTS = Long.MIN_VALUE;

	/** size of the frames handed out: the stream's, scaled down to at most buffer pixels */
	public int width, height;

	/** newest frame not yet taken, BGRA */
	public ByteBuffer out;

	AVCodecLibrary.AVFrame frame;
	
	/** the frame buffer, holding the newest picture as BGRA */
	AVCodecLibrary.AVPicture picture = new AVCodecLibrary.AVPicture();
	Pointer framebuffer;
	int size;
	
	/** scaler context */
	Pointer sws;

	/** pictures decoded so far */
	int pictures;
	
	/** buffer caps the bytes queued and the pixels of a frame. */
	public AVVideoThread(AVCodecLibrary.AVCodecContext ctx, int buffer, int timebase) {
		super("AVVideoThread", ctx, buffer);
		
		this.timebase = timebase;
		
		width = ctx.width;
		height = ctx.height;
		
		// scale down, keeping the aspect
		if(width*height > buffer) {
			float s = (float)Math.sqrt((float)buffer / (width*height));
			width = Math.max(1, (int)(width*s));
			height = Math.max(1, (int)(height*s));
		}
		
		size = AV.CODEC.avpicture_get_size(AVCodecLibrary.PIX_FMT_BGRA, width, height);
		if(size <= 0)
			throw new RuntimeException("Unknown video size.");
		
		synchronized(AV.UTIL) {
			frame = AV.CODEC.avcodec_alloc_frame();
			framebuffer = AV.UTIL.av_malloc(size);
		}
		AV.CODEC.avpicture_fill(picture, framebuffer, AVCodecLibrary.PIX_FMT_BGRA, width, height);
	}

	public void run() {
		AVFormatLibrary.AVPacket packet;
		
		while(running) {
			if((packet = poll()) == null) {
				// queue empty: done when the demuxer is
				if(finished) break;
				Sleeper.sleep(2);
				continue;
			}
			
			// wait for the clock to reach the packet's decoding time (none: decode at once)
			long t = (packet.dts != NOPTS) ? packet.dts : packet.pts;
			if(t != NOPTS)
				while(running && (!playing || time < t * 1000 / timebase))
					Sleeper.sleep(2);

			int n = pictures;
			ByteBuffer b = decodeVideo(packet);
			free(packet);
			
			// hand out new pictures only
			if(pictures != n)
				out = b;
		}
		
		close();
	}
	
	/** decode a packet; gives the frame buffer with the newest picture (null before the first) */
	ByteBuffer decodeVideo(AVFormatLibrary.AVPacket packet) {
		IntByReference got = new IntByReference();
		AV.CODEC.avcodec_decode_video(ctx, frame, got, packet.data, packet.size);
		
		// the frame buffer may be freed meanwhile
		synchronized(picture) {
			if(framebuffer == null)
				return null;
			
			if(got.getValue() != 0) {
				sws = AV.SWSCALE.sws_getCachedContext(sws, ctx.width, ctx.height, ctx.pix_fmt, 
						width, height, AVCodecLibrary.PIX_FMT_BGRA, SWScaleLibrary.SWS_BILINEAR);
				AV.SWSCALE.sws_scale(sws, frame.data, frame.linesize, 0, ctx.height, picture.data, picture.linesize);
				pictures++;
			}
			
			return (pictures > 0) ? framebuffer.getByteBuffer(0, size) : null;
		}
	}

	/** release the frame buffer: frames handed out before are void then. */
	public void freeFramebuffer() {
		synchronized(picture) {
			if(framebuffer != null)
				AV.UTIL.av_free(framebuffer);
			framebuffer = null;
			out = null;
		}
	}
	
	@Override
	protected void close() {
		super.close();
		
		synchronized(picture) {
			AV.CODEC.avcodec_free_frame(frame);
			AV.SWSCALE.sws_freeContext(sws);
			sws = null;
		}
	}
}
