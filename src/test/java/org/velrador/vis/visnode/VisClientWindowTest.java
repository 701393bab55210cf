package org.velrador.vis.visnode;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL11.*;

import java.awt.EventQueue;
import java.awt.Polygon;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.elvator.al.TestAL;
import org.elvator.gl.GLGraphics;
import org.elvator.gl.GLUtil;
import org.elvator.graph.Node;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.util.vector.Vector3f;
import org.velrador.vis.Stats;
import org.velrador.vis.Viewpoint;
import org.velrador.vis.VisClient;
import org.velrador.vis.VisClientPanel;
import org.velrador.vis.VisClientWindow;
import org.velrador.vis.VisEvent;

/** Starts the client as main does, in a GL window (needs a display, e.g. Xvfb). */
class VisClientWindowTest {

	/**
	 * One client and window shared by all tests. Tests hold the client's lock while they change or
	 * read the scene.
	 */
	static VisClient client;
	static VisClientWindow window;

	@BeforeAll
	static void start() throws Exception {
		client = new VisClient();
		window = new VisClientWindow(new VisClientPanel(client));
		// Waits for three drawn frames so the start scene exists before any test runs.
		frames(3);
	}

	@AfterAll
	static void close() {
		window.dispose();
	}

	/** Waits until n more frames are drawn. */
	static void frames(int n) throws InterruptedException {
		// Counts frames through Stats.current. The wait is at most 300 * 50 ms = 15 s, after which
		// the test fails.
		int end = Stats.current.frames + n;
		for (int i = 0; i < 300 && Stats.current.frames < end; i++)
			Thread.sleep(50);
		assertTrue(Stats.current.frames >= end, "no frames drawn");
	}

	@Test
	void startBuildsTheSceneAndTheStartView() {
		synchronized (client) {
			VisNode structure = client.root.getNode(VisStructure.class);
			assertNotNull(structure);
			assertNotNull(structure.getNode(VisBit.class));
			assertNotNull(structure.getNode(VisDir.class));
			assertNotNull(client.hud.getNode(VisKeyboard.class));
			assertEquals(new Vector3f(0, 0, 100), new Vector3f(client.mouseViewpoint));
			assertEquals(-.3f, client.mouseViewpoint.angle);
			assertTrue(client.dt > 0);
		}
	}

	@Test
	void textLaysItsResultsOutInAColumnBesideIt() throws Exception {
		VisText title = new VisText(new Node(1, "a title", "text"), new Vector3f(0, 0, -30));
		VisKeyword a = new VisKeyword(new Node(2, "one", "keyword"), new Vector3f());
		VisKeyword b = new VisKeyword(new Node(3, "two", "keyword"), new Vector3f());
		title.add(a);
		title.add(b);
		synchronized (client) {
			// Puts the eye at the origin with no turn, so layout and picking do not depend on
			// earlier tests.
			client.mouseViewpoint.set(new Viewpoint(new Vector3f(), 0, 0));
			client.root.add(title);
		}
		frames(3);
		synchronized (client) {
			// The results sit right of the title's half width in one column, each one more than
			// its own height below the one before.
			assertTrue(a.position.x > title.w / 2, a.position.toString());
			assertEquals(a.position.x, b.position.x);
			assertTrue(b.position.y < a.position.y - a.h, b.position.toString());
			title.kill();
		}
	}

	/**
	 * A mousable node with a radius of 6 that records every event it receives and draws nothing.
	 */
	static class Target extends VisNodeMousable {
		List<VisEvent> got = new CopyOnWriteArrayList<VisEvent>();
		Target(float x, float z) {
			super(null, new Vector3f(x, 0, z));
			radius = 6;
		}
		void handleEvent(VisEvent e) { got.add(e); }
		void renderSelf() {}
	}

	@Test
	void pointingPicksTheNearerOfTwoNodesAndCullsWhatIsBehind() throws Exception {
		// behind sits at z = +30, on the far side of the eye from the others.
		Target near, far, behind = new Target(0, 30);
		synchronized (client) {
			// both half way from the centre to the right edge
			float k = .5f*GLUtil.aspect*GLUtil.fov;
			// near and far lie on the same ray from the eye, so they overlap on screen and only
			// depth can choose between them.
			near = new Target(30*k, -30);
			far = new Target(60*k, -60);
			client.mouseViewpoint.set(new Viewpoint(new Vector3f(), 0, 0));
			client.root.add(near);
			client.root.add(far);
			client.root.add(behind);
		}
		frames(2);
		VisClientPanel panel = client.panel;
		// Dispatched on the AWT event thread, waiting until it is handled. The point at 3/4 width
		// and half height is halfway from the centre to the right edge.
		EventQueue.invokeAndWait(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_MOVED,
				System.currentTimeMillis(), 0, panel.getWidth()*3/4, panel.getHeight()/2, 0, false)));
		frames(3);
		synchronized (client) {
			assertSame(near, client.hoovered);
			assertTrue(far.got.isEmpty());
			assertEquals(1, near.got.size());
			VisEvent e = near.got.get(0);
			assertEquals(MouseEvent.MOUSE_MOVED, e.getID());
			// Depth is about the distance from the eye to near, and the hit lies within .5 of
			// near's centre.
			assertEquals(near.position.length(), e.depth, .5f);
			assertEquals(0, e.hit.length(), .5f);
			assertTrue(near.isVisible && far.isVisible);
			assertFalse(behind.isVisible);
			// Culled nodes count as tested but not rendered.
			assertTrue(Stats.current.nodesTested > Stats.current.nodesRendered);
			near.kill();
			far.kill();
			behind.kill();
		}
	}

	@Test
	void audioRingsMoveWithItsSound() throws Exception {
		TestAL.create();
		VisAudio audio = new VisAudio(new Node(4, "src/test/resources/org/velrador/vid/clip.mp4", "Audio"), new Vector3f(0, 0, -30));
		synchronized (client) {
			client.mouseViewpoint.set(new Viewpoint(new Vector3f(), 0, 0));
			client.root.add(audio);
		}
		boolean moved = false;
		// Checks the ring once a frame, for at most 200 frames, until any sample is nonzero.
		for (int i = 0; i < 200 && !moved; i++) {
			frames(1);
			synchronized (client) {
				for (short s : audio.ring)
					moved |= s != 0;
			}
		}
		synchronized (client) {
			audio.kill();
		}
		assertTrue(moved, "rings stay flat");
	}

	@Test
	void slideshowShowsThePicturesOnly() {
		synchronized (client) {
			VisImagefield field = new VisImagefield(null, new Vector3f(0, 0, -30));
			client.root.add(field);
			// A field with no pictures has no slide to show.
			field.setSlideshow(true);
			assertNull(field.slide);
			field.add(new VisImage("icons/vis.png", null, new Vector3f(), true));
			field.setSlideshow(true);
			assertEquals("icons/vis.png", field.slide.large);
			field.setSlideshow(false);
			field.kill();
		}
	}

	@Test
	void imagefieldSortsChildrenOfEqualDepth() {
		VisImagefield field = new VisImagefield(null, new Vector3f());
		// Emptied first so that only the 32 nodes below are present; their depths alternate
		// between 0 and 1, giving many ties. The test requires only that renderVisible finishes.
		field.children.clear();
		for (int i = 0; i < 32; i++) {
			VisNode n = new VisNode(null, new Vector3f()) {
				public void render() {}
				void renderSelf() {}
			};
			n.currentTransform.m32 = i % 2;
			field.add(n);
		}
		// Parent set by hand instead of adding to root, so the window thread never renders this
		// field.
		field.parent = client.root;
		synchronized (client) {
			field.renderVisible();
		}
	}

	@Test
	void balisticRangeCirclesReachTheirOwnHeight() throws Exception {
		float[] range = new float[1];
		VisBalistic b = new VisBalistic(null, new Vector3f(0, 0, -30)) {
			void renderSelf() {
				// y0 = 1 lifts the circles. With v0 = 20 and G = 9.81, the reach is 2.0387 *
				// sqrt(380.38), about 39.762.
				y0 = 1;
				range[0] = drawRanges();
			}
		};
		synchronized (client) {
			client.root.add(b);
		}
		frames(2);
		synchronized (client) {
			b.kill();
			// the last circle, at height 1: the farthest reach is v0/G*sqrt(v0*v0 - 2*G)
			assertEquals(20 / 9.81 * Math.sqrt(400 - 2 * 9.81), range[0], 1e-3);
		}
	}

	@Test
	void outlineOfAPolygonIsClosed() throws Exception {
		int[] values = { -1 };
		VisNode probe = new VisNode(null, null) {
			void renderSelf() {
				glMatrixMode(GL_PROJECTION);
				glPushMatrix();
				glLoadIdentity();
				glOrtho(-10, 10, -10, 10, -1, 1);
				glMatrixMode(GL_MODELVIEW);
				glPushMatrix();
				glLoadIdentity();
				// Collects the drawn primitives in feedback mode instead of drawing them.
				// glRenderMode then returns the number of floats written.
				glFeedbackBuffer(GL_2D, BufferUtils.createFloatBuffer(64));
				glRenderMode(GL_FEEDBACK);
				new GLGraphics().draw(new Polygon(new int[] { 0, 4, 0 }, new int[] { 0, 0, 3 }, 3));
				values[0] = glRenderMode(GL_RENDER);
				glPopMatrix();
				glMatrixMode(GL_PROJECTION);
				glPopMatrix();
				glMatrixMode(GL_MODELVIEW);
			}
		};
		// An infinite radius keeps the probe from ever being culled.
		probe.radius = Float.POSITIVE_INFINITY;
		synchronized (client) {
			client.root.add(probe);
		}
		frames(2);
		synchronized (client) {
			probe.kill();
		}
		// each edge gives a line token and its two points
		assertEquals(3 * 5, values[0]);
	}

	@Test
	void motionWithoutItsRecordingLetsTheFramesGoOn() throws Exception {
		// The recording file does not exist; frames must keep coming anyway.
		VisMotion motion = new VisMotion(new Node(0, "no/such.pos", "Motion"), new Vector3f());
		synchronized (client) {
			client.root.add(motion);
		}
		try {
			frames(3);
		} finally {
			synchronized (client) {
				motion.kill();
			}
		}
	}
}
