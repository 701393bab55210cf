package org.velrador.vis.visnode;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.elvator.graph.Node;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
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
}
