package org.velrador.vis.visnode;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL11.*;

import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.elvator.graph.Node;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.BufferUtils;
import org.lwjgl.util.vector.Vector3f;

class VisRouteTest {

	@TempDir
	Path dir;

	VisRoute route(String text) throws Exception {
		Path f = dir.resolve("t.trk");
		Files.writeString(f, text);
		return new VisRoute(new Node(0, f.toString(), "Route"), new Vector3f());
	}

	@Test
	void degreeFormat() throws Exception {
		VisRoute r = route("WGS 84\n"
				+ "12/05/2008 10:15:00\n"
				+ "N52 30'36.0\" E13 24'00.0\"\n"
				+ "N52 30'37.2\" E13 24'01.8\"\n"
				+ "12/05/2008 10:16:00 N52 30'38.4\" E13 24'03.6\"\n");
		assertEquals(3, r.pts.length);
		VisRoute.LatLon first = new VisRoute.LatLon(52.51, 13.4, false, 0);
		assertEquals(first.x, r.pts[0].x, 1e-6);
		assertEquals(first.y, r.pts[0].y, 1e-6);
		// a time stamp holds for the points after it
		assertEquals(r.pts[0].time, r.pts[1].time);
		assertEquals(60000, r.pts[2].time - r.pts[1].time);
		assertTrue(r.pts[2].x > r.pts[0].x);
	}

	@Test
	void timesOfNoonAndAfternoon() throws Exception {
		VisRoute r = route("WGS 84\n01/01/2009 11:59:59 N52 30'00.0\" E13 24'00.0\"\n"
				+ "01/01/2009 12:00:00 N52 30'01.0\" E13 24'01.0\"\n01/01/2009 13:00:00 N52 30'02.0\" E13 24'02.0\"\n");
		assertEquals(1000, r.pts[1].time - r.pts[0].time);
		assertEquals(3600000, r.pts[2].time - r.pts[1].time);
	}

	@Test
	void commaFormat() throws Exception {
		VisRoute r = route("H,track\n"
				+ "t,d,52.51,13.40,0,0,0,0\n"
				+ "w,d,1,2,0,0,0,0\n"
				+ "t,d,52.52,13.41,0,0,0,1\n");
		assertEquals(2, r.pts.length);
		assertFalse(r.pts[0].skip);
		assertTrue(r.pts[1].skip);
		assertEquals(new VisRoute.LatLon(52.52, 13.41, true, 0).y, r.pts[1].y, 1e-6);

		// a wrong datum ends the route, the points before it stay
		assertEquals(1, route("x\nt,d,52.5,13.4,0,0,0,0\nt,WGS,1,2,0,0,0,0\nt,d,52.6,13.5,0,0,0,0\n").pts.length);
	}

	/** A route that counts the lines and drawn polygons of its first frame and notes the segment each frame plays, a second a frame. */
	static class Played extends VisRoute {
		int lines = -1, polys;
		List<Integer> played = new ArrayList<Integer>();

		Played(Node n) {
			super(n, new Vector3f());
		}

		void renderSelf() {
			getRoot().client.dt = 1;
			if (lines >= 0) {
				super.renderSelf();
				played.add(index);
				return;
			}
			// in track units, nothing clipped
			glMatrixMode(GL_PROJECTION);
			glPushMatrix();
			glLoadIdentity();
			glOrtho(-1000, 1000, -1000, 1000, -1000, 1000);
			glMatrixMode(GL_MODELVIEW);
			glPushMatrix();
			glLoadIdentity();
			FloatBuffer feedback = BufferUtils.createFloatBuffer(1 << 14);
			glFeedbackBuffer(GL_3D, feedback);
			glRenderMode(GL_FEEDBACK);
			super.renderSelf();
			int n = glRenderMode(GL_RENDER);
			glPopMatrix();
			glMatrixMode(GL_PROJECTION);
			glPopMatrix();
			glMatrixMode(GL_MODELVIEW);
			played.add(index);
			lines = 0;
			for (int i = 0; i < n;) {
				int token = (int) feedback.get(i);
				if (token == GL_LINE_TOKEN || token == GL_LINE_RESET_TOKEN) {
					// a strip of one point gives a line of no length
					if (feedback.get(i + 1) != feedback.get(i + 4) || feedback.get(i + 3) != feedback.get(i + 6))
						lines++;
					i += 7;
				} else if (token == GL_POLYGON_TOKEN) {
					if (!Float.isNaN(feedback.get(i + 2)))
						polys++;
					i += 2 + 3 * (int) feedback.get(i + 1);
				} else
					i += 4;
			}
		}
	}

	/** Draws and plays a track in the client's window (needs a display, e.g. Xvfb). */
	@Test
	void drawsEverySegmentAndPlaysThemAllPassAfterPass() throws Exception {
		// six points 5 s apart, a gap before the fifth
		Path f = dir.resolve("t.trk");
		Files.writeString(f, "WGS 84\n"
				+ "01/01/2009 10:00:00 N52 30'00.0\" E13 24'00.0\"\n"
				+ "01/01/2009 10:00:05 N52 30'01.0\" E13 24'01.0\"\n"
				+ "01/01/2009 10:00:10 N52 30'02.0\" E13 24'02.0\"\n"
				+ "01/01/2009 10:00:15 N52 30'03.0\" E13 24'03.0\"\n"
				+ "01/01/2009 10:00:20 N52 32'03.0\" E13 24'03.0\"\n"
				+ "01/01/2009 10:00:25 N52 32'04.0\" E13 24'04.0\"\n");
		Played r = new Played(new Node(0, f.toString(), "Route"));
		VisClientWindowTest.start();
		try {
			synchronized (VisClientWindowTest.client) {
				VisClientWindowTest.client.root.add(r);
			}
			VisClientWindowTest.frames(60);
			synchronized (VisClientWindowTest.client) {
				r.kill();
			}
		} finally {
			VisClientWindowTest.close();
		}
		assertEquals(4, r.lines);
		// a pass takes 26 frames; 6 is past the last segment: the next frame starts again at the first point
		List<Integer> passes = new ArrayList<Integer>();
		for (int index : r.played.subList(0, 52))
			if (passes.isEmpty() || passes.get(passes.size() - 1) != index)
				passes.add(index);
		assertEquals(List.of(1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6), passes);
		assertEquals(r.played.subList(0, 26), r.played.subList(26, 52));
	}

	/** Tracks of no or one point, and points of one time, show in the client's window (needs a display). */
	@Test
	void showsShortTracksAndPointsOfOneTime() throws Exception {
		VisRoute none = route(""), one = route("x\nt,d,52.5,13.4,0,0,0,0\n");
		route("x\nt,d,52.5,13.4,0,0,0,0\nt,d,52.51,13.41,0,0,0,0\n");
		Played same = new Played(new Node(0, dir.resolve("t.trk").toString(), "Route"));
		VisClientWindowTest.start();
		try {
			synchronized (VisClientWindowTest.client) {
				for (VisRoute r : List.of(none, one, same))
					VisClientWindowTest.client.root.add(r);
			}
			VisClientWindowTest.frames(3);
			synchronized (VisClientWindowTest.client) {
				for (VisRoute r : List.of(none, one, same))
					r.kill();
			}
		} finally {
			VisClientWindowTest.close();
		}
		// the marker stands at the segment's end
		assertTrue(same.polys > 0);
	}
}
