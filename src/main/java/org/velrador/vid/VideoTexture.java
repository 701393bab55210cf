/*
 * Shows a streamer's video as a BGRA texture of the stream's size: each render(dt) advances the
 * stream clock by dt, uploads a frame if one is ready, then draws.
 */
package org.velrador.vid;

import java.nio.ByteBuffer;

import org.elvator.gl.Texture;
import org.lwjgl.opengl.GL12;

/**
 * Video-Texture with use of AVThread{A,V}.
 */

public class VideoTexture extends Texture {

	public AVStreamingThread streamer;
	
	long time;
	
	public long currenttime = -1;


	public VideoTexture(AVStreamingThread streamer) {
		super(streamer.videoThread.width,streamer.videoThread.height,GL12.GL_BGRA,false);
		this.streamer = streamer;
	}

	public void render(float dt) {
		ByteBuffer buf = streamer.getFrame(dt);
		if(buf != null)
			setPixels(buf, width, height);
		super.render();
	}

	@Override
	public void render() {
		// Drawing without dt would never advance the video clock.
		throw new RuntimeException("video texture rendered without dt!");
	}


	public void close() {
		// Ends demuxing; the frame buffer is released too.
		streamer.running = false;
		streamer.freeFramebuffer();
	}
}
