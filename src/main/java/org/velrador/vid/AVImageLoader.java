package org.velrador.vid;

import java.nio.ByteBuffer;

import net.sf.ffmpeg_java.AVFormatLibrary;

import org.velrador.vis.Prefs;

/** Loads a thumbnail or screen-size still picture from a video source. */
public class AVImageLoader {

	final int MAXPIXELS = 5000000;
	
	AVStreamingThread loader;
	
	public ByteBuffer pixels;
	public int width,height;
	
	public AVImageLoader(String url, boolean thumb) {
				
		// strip leading slash before a drive letter.
		if(url.matches("/.:.*")) url = url.substring(1);
		
		loader = new AVStreamingThread(url, (thumb)?Prefs.current.thumbpixels:MAXPIXELS);

		AVVideoThread video = loader.videoThread;
		
		if(video == null) throw new RuntimeException("AVStillPicture: Could not open "+url);
		
		width = video.width;
		height = video.height;
		
		// fetch last picture. 
		AVFormatLibrary.AVPacket packet = new AVFormatLibrary.AVPacket();
		
		// Every video packet is decoded in turn, so pixels ends up holding the last picture of the
		// source.
		while (AV.FORMAT.av_read_frame(loader.formatCtx, packet) >= 0) {
			// Is this a packet from the video stream?
			if (packet.stream_index == loader.videoTrack)
				pixels = video.decodeVideo(packet);
			// Packets from every stream are released, not only video ones.
			video.free(packet);
		}
		
		video.close();
		// the audio decoder, if one was opened, and the file are done with too
		if(loader.audioThread != null) loader.audioThread.close();
		loader.close();
	}

	public void free() {		
		loader.freeFramebuffer();
		pixels = null;
	}
}
