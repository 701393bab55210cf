/*
 * Writes small Wavefront .obj and .mtl files into a temporary directory and checks how GLObj and
 * GLMtl read them. The tests cover vertex count, radius, how faces fall into groups, material
 * lookup, the conversion of face indices, and failures on a malformed or missing file.
 */
package org.elvator.gl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GLObjTest {

	@TempDir
	Path dir;

	@Test
	void facesGroupsAndMaterials() throws Exception {
		Files.writeString(dir.resolve("m.mtl"), "newmtl red\nKa 0.1 0 0\nKd 1 0 0\n");
		Path obj = dir.resolve("m.obj");
		// The model has one face before any group, two faces in group side after usemtl red, and
		// one face in a group named by two words whose indices are negative.
		Files.writeString(obj, String.join("\n",
				"mtllib m.mtl",
				"v 0 0 0", "v 1 0 0", "v 1 1 0", "v 0 1 0", "v 0 0 -3",
				"vn 0 0 1",
				"f 1 2 3",
				"g side",
				"usemtl red",
				"f 1//1 2//1 3//1 4//1",
				"f 1/5/1 2/6/1 5/7/1",
				"g top bar",
				"f -3 -2 -1", ""));

		GLObj o = new GLObj(obj.toString());
		assertEquals(5, o.vertices.size());
		// The expected radius is the distance of the farthest vertex, 0 0 -3, from the origin.
		assertEquals(3f, o.radius, 1e-6);
		assertEquals(3, o.groups.size());

		GLObj.Group first = o.groups.get(0), side = o.groups.get(1), top = o.groups.get(2);
		assertNull(first.material);
		// Indices in the file count from 1 and in the arrays from 0. A face without normals holds
		// -1 for each corner.
		assertArrayEquals(new int[] { 0, 1, 2 }, first.faces.get(0).v);
		assertArrayEquals(new int[] { -1, -1, -1 }, first.faces.get(0).n);

		assertSame(o.mtl.materials.get("red"), side.material);
		assertEquals(2, side.faces.size());
		assertArrayEquals(new int[] { 0, 1, 2, 3 }, side.faces.get(0).v);
		// The shared vn 1 becomes normal index 0 for every corner.
		assertArrayEquals(new int[] { 0, 0, 0, 0 }, side.faces.get(0).n);
		assertArrayEquals(new int[] { 0, 1, 4 }, side.faces.get(1).v);

		// the material carries on into the next group, negative indices count back
		assertSame(side.material, top.material);
		// The indices -3 -2 -1 count back from the five vertices read so far, giving 2, 3 and 4.
		assertArrayEquals(new int[] { 2, 3, 4 }, top.faces.get(0).v);

		// a face without vn gets its own normal
		assertEquals(1f, o.faceNormal(first.faces.get(0)).z, 1e-6);
	}

	@Test
	void materialsOfIndentedOrFewLines() throws Exception {
		Path mtl = dir.resolve("i.mtl");
		// The first material has lines indented by a tab or by spaces and a tab between key and
		// values. The second material has only Ns.
		Files.writeString(mtl, "newmtl red\n\tKa 0.1 0 0\n  Kd\t1 0 0\nnewmtl plain\nNs 5\n");
		GLMtl mtls = new GLMtl(mtl.toUri().toURL());
		GLMtl.Material m = mtls.materials.get("red");
		assertEquals(0.1f, m.ambient.get(0), 1e-6);
		assertEquals(1f, m.diffuse.get(0), 1e-6);
		// without Ka and Kd there is still something for apply to set
		assertNotNull(mtls.materials.get("plain").ambient);
		assertNotNull(mtls.materials.get("plain").diffuse);
	}

	@Test
	void noModel() throws Exception {
		Path bad = dir.resolve("bad.obj");
		Files.writeString(bad, "v 1 zwei 3\n");
		// A coordinate that is not a number, and a path with no file behind it, both end in
		// UncheckedIOException.
		assertThrows(UncheckedIOException.class, () -> new GLObj(bad.toString()));
		assertThrows(UncheckedIOException.class, () -> new GLObj(dir.resolve("none.obj").toString()));
	}
}
