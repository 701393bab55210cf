package org.elvator.gl;

import static org.lwjgl.opengl.GL11.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector3f;

/**
 * A Wavefront .obj model: v, vn, f, g, usemtl and mtllib (materials through GLMtl) are read,
 * faces and wireframe are drawn in immediate mode, render() keeps the faces in a display list.
 * Parsing needs no GL context, so models may be loaded on any thread.
 */
public class GLObj {

	/** display list, 0 until the first render compiles it */
	public int dl;

	/** distance of the farthest vertex from the model's origin */
	public float radius;

	List<Vector3f> vertices = new ArrayList<Vector3f>();
	List<Vector3f> normals = new ArrayList<Vector3f>();
	List<Group> groups = new ArrayList<Group>();

	GLMtl mtl;

	/** One face: 0-based vertex indices, normal indices (-1 where none was given). */
	static class Face {
		int[] v, n;
	}

	/** A run of faces of one "g" group sharing a material. */
	static class Group {
		GLMtl.Material material;
		List<Face> faces = new ArrayList<Face>();

		Group(GLMtl.Material material) {
			this.material = material;
		}
	}

	/**
	 * Reads the model from a file path or URL; a file that can't be read throws
	 * UncheckedIOException.
	 */
	public GLObj(String objPath) {
		try {
			load(toURL(objPath));
		} catch (IOException e) {
			throw new UncheckedIOException("GLObj: can't read " + objPath, e);
		}
	}

	static URL toURL(String path) throws IOException {
		// a scheme of one letter is a drive letter, not a URL
		if(path.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*"))
			return new URL(path);
		return new File(path).toURI().toURL();
	}

	void load(URL url) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream()));
		Group group = new Group(null);
		groups.add(group);

		String line;
		try {
			while((line = r.readLine()) != null) {
				String[] toks = line.trim().split("\\s+");
				String tok = toks[0];

				if(tok.equals("v")) {
					Vector3f v = vector(toks);
					vertices.add(v);
					radius = Math.max(radius, v.length());
				} else if(tok.equals("vn")) {
					normals.add(vector(toks));
				} else if(tok.equals("f")) {
					group.faces.add(face(toks));
				} else if(tok.equals("g")) {
					group = nextGroup(group, group.material);
				} else if(tok.equals("usemtl") && toks.length > 1) {
					GLMtl.Material m = mtl == null ? null : mtl.materials.get(line.trim().substring(6).trim());
					if(m == null)
						System.out.println("GLObj: no material " + toks[1] + " for " + url);
					group = nextGroup(group, m);
				} else if(tok.equals("mtllib") && toks.length > 1) {
					// a missing material file leaves the model without materials
					try {
						mtl = new GLMtl(new URL(url, toks[1]));
					} catch (IOException e) {
						System.out.println("GLObj: " + e);
					}
				}
			}
		} catch (RuntimeException e) {
			throw new IOException("not a Wavefront model: " + url, e);
		} finally {
			r.close();
		}
	}

	Group nextGroup(Group current, GLMtl.Material material) {
		// a group without faces yet (like the default one before the first "g") is taken over
		if(current.faces.isEmpty()) {
			current.material = material;
			return current;
		}
		Group g = new Group(material);
		groups.add(g);
		return g;
	}

	static Vector3f vector(String[] toks) {
		return new Vector3f(Float.parseFloat(toks[1]), Float.parseFloat(toks[2]), Float.parseFloat(toks[3]));
	}

	/** "f 1 2 3", "f 1//1 2//2 3//3" or "f 1/1/1 ..."; negative indices count from the end. */
	Face face(String[] toks) {
		Face f = new Face();
		f.v = new int[toks.length - 1];
		f.n = new int[toks.length - 1];
		for(int i = 1; i < toks.length; i++) {
			String[] idx = toks[i].split("/");
			f.v[i - 1] = index(idx[0], vertices.size());
			f.n[i - 1] = idx.length > 2 && idx[2].length() > 0 ? index(idx[2], normals.size()) : -1;
		}
		return f;
	}

	static int index(String s, int count) {
		int i = Integer.parseInt(s);
		return i < 0 ? count + i : i - 1;
	}

	/** Normal of a face from its first three vertices, for faces given without vn. */
	Vector3f faceNormal(Face f) {
		Vector3f a = vertices.get(f.v[0]);
		Vector3f u = Vector3f.sub(vertices.get(f.v[1]), a, null);
		Vector3f w = Vector3f.sub(vertices.get(f.v[f.v.length - 1]), a, null);
		Vector3f n = Vector3f.cross(u, w, null);
		if(n.lengthSquared() > 0)
			n.normalise();
		return n;
	}

	/**
	 * Colour hook called before each group's faces with the group's index; the group's material
	 * is already applied. Does nothing here.
	 */
	public void groupColor(float index) {
	}

	/** Draws all faces, group by group, as triangle fans. */
	public void drawFaces() {
		for(int g = 0; g < groups.size(); g++) {
			Group group = groups.get(g);
			if(group.material != null)
				group.material.apply();
			groupColor(g);

			glBegin(GL_TRIANGLES);
			for(Face f : group.faces) {
				Vector3f fn = faceNormal(f);
				for(int i = 1; i + 1 < f.v.length; i++) {
					vertex(f, 0, fn);
					vertex(f, i, fn);
					vertex(f, i + 1, fn);
				}
			}
			glEnd();
		}
	}

	void vertex(Face f, int i, Vector3f faceNormal) {
		Vector3f n = f.n[i] >= 0 ? normals.get(f.n[i]) : faceNormal;
		glNormal3f(n.x, n.y, n.z);
		Vector3f v = vertices.get(f.v[i]);
		glVertex3f(v.x, v.y, v.z);
	}

	/** Draws every face's outline. */
	public void drawWireframe() {
		for(Group group : groups)
			for(Face f : group.faces) {
				glBegin(GL_LINE_LOOP);
				for(int i : f.v) {
					Vector3f v = vertices.get(i);
					glVertex3f(v.x, v.y, v.z);
				}
				glEnd();
			}
	}

	/** Draws the faces, compiled into the display list dl on first call. */
	public void render() {
		if(dl == 0) {
			dl = glGenLists(1);
			glNewList(dl, GL_COMPILE);
			drawFaces();
			glEndList();
		}
		glCallList(dl);
	}
}
