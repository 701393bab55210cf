package org.velrador.vis.visnode;

import static org.lwjgl.opengl.GL11.*;

import org.elvator.al.ALAudioThread;
import org.elvator.graph.Node;
import org.velrador.vid.VideoFetcher;
import org.lwjgl.util.vector.Vector3f;

/**
 * Audio stream node, drawn as a set of oscillating rings.
 *
 */
public class VisAudio extends Sound {

	VideoFetcher fetcher;

	String url;

	boolean playing = true;

	final int SAMPLE_STEP = 150;
	short samples[];
	int ringpos = 0;

	final int RING_LENGTH = 100;
	final short ring[] = new short[RING_LENGTH];

	ALAudioThread audioStream;

	public VisAudio(Node node, Vector3f position) {
		super("");

		this.node = node;
		this.position = position;

		fetcher = new VideoFetcher(this.node.text);
	}

	void renderSelf() {

		super.renderSelf();

		// Source 0 means no audio is attached yet. The streamer is started only once, when it
		// exists.
		if(source == 0 && fetcher.streamer != null && fetcher.streamer.getState() == Thread.State.NEW) {
			fetcher.streamer.start();
			source = fetcher.streamer.getAudioSource();
		}

		// restart the fetcher once the stream has stopped
		if(fetcher.streamer != null && !fetcher.streamer.running) {
			// Clearing the source lets the next fetcher's streamer be started on a later frame.
			source = 0;
			fetcher = new VideoFetcher(node.text);
		}

		// Each frame takes one of the stream's latest samples, SAMPLE_STEP further on than the last.
		samples = (fetcher.streamer != null) ? fetcher.streamer.getAudioSamples() : null;
		ring[ringpos] = (samples != null && samples.length > 0) ? samples[ringpos * SAMPLE_STEP % samples.length] : 0;

		glColor3f(1,1,1);

		// Ring i reads the sample i frames back, with RING_LENGTH added so the index never goes
		// negative. For example, ringpos 2 and i 5 give (2-5+100)%100 = 97.
		for (int i = 1; i < RING_LENGTH; i++) {
			// The oscillation in this ring
			float o = ring[(ringpos - i + RING_LENGTH) % RING_LENGTH] * 0.0001f;

			// The radius of this ring
			float r = i / 5f;

			glBegin(GL_LINE_LOOP);

			for (float f = 0; f < Math.PI * 2; f += 0.1f) {
				glVertex3f((float) Math.sin(f) * r, o, (float) Math.cos(f) * r);
			}

			glEnd();
		}

		// One slot per frame, wrapping from 99 back to 0.
		ringpos++;
		ringpos %= RING_LENGTH;
	}
}
