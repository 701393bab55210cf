package org.velrador.vis;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector3f;

/**
 * A camera: eye position plus heading angle and elevation, both in radians.
 * Angle 0 looks along -z, a positive angle turns left (towards -x),
 * a positive elevation looks up.
 */
@SuppressWarnings("serial")
public class Viewpoint extends Vector3f {

	public float angle;
	public float elevation;

	public Viewpoint() {
	}

	public Viewpoint(Vector3f position, float angle, float elevation) {
		super(position);
		this.angle = angle;
		this.elevation = elevation;
	}

	/** Loads this camera into the GL modelview matrix, tilted by roll (radians). */
	void apply(float roll) {
		GL11.glLoadIdentity();
		GL11.glRotatef((float) Math.toDegrees(-roll), 0, 0, 1);
		GL11.glRotatef((float) Math.toDegrees(-elevation), 1, 0, 0);
		GL11.glRotatef((float) Math.toDegrees(-angle), 0, 1, 0);
		GL11.glTranslatef(-x, -y, -z);
	}

	/** @return a plain Viewpoint with this position, angle and elevation */
	public Viewpoint clone() {
		return new Viewpoint(this, angle, elevation);
	}

	/** Same position, angle and elevation, whatever kind of Viewpoint. */
	public boolean equals(Object o) {
		if (!(o instanceof Viewpoint)) return false;
		Viewpoint v = (Viewpoint) o;
		return x == v.x && y == v.y && z == v.z && angle == v.angle && elevation == v.elevation;
	}

	public int hashCode() {
		return Float.floatToIntBits(x) ^ 31*Float.floatToIntBits(y) ^ 961*Float.floatToIntBits(z)
			^ 7*Float.floatToIntBits(angle) ^ 11*Float.floatToIntBits(elevation);
	}

	public String toString() {
		return "Viewpoint[" + x + ", " + y + ", " + z + ", angle " + angle + ", elevation " + elevation + "]";
	}
}
