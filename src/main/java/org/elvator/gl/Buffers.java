/*
 * Wraps ints, floats, doubles, strings and LWJGL vectors and matrices into NIO buffers, flipped so
 * the receiver reads from position 0 up to the count written. The single-value, vector and matrix
 * helpers reuse shared static buffers, so each call overwrites what an earlier call returned. The
 * array helpers allocate a fresh direct buffer each time.
 */
package org.elvator.gl;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;

public class Buffers {
	
	// static buffers used for single value transfer
    static final IntBuffer BUFI = BufferUtils.createIntBuffer(1);
    /**
     * Sixteen floats fit one 4x4 matrix; matrixBuffer and wrap(Matrix4f) share it.
     */
    static final FloatBuffer BUF16F = BufferUtils.createFloatBuffer(16);
    /**
     * wrap(Vector3f) stores three floats here, so its limit after flip is 3, not 4.
     */
    static final FloatBuffer BUF4F = BufferUtils.createFloatBuffer(4);

    static public IntBuffer intBuffer() {
    	BUFI.clear();
    	return BUFI;
    }

    static public IntBuffer wrap(int value) {
    	IntBuffer buffer = intBuffer();
    	buffer.put(value);
    	// After flip the limit is 1, so a caller reading the buffer sees only this value.
    	buffer.flip();
		return buffer;
	}

    static public ByteBuffer wrap(String s) {
    	// Encodes with the platform default charset and appends no terminator.
    	byte[] bytes = s.getBytes();
    	ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
    	buffer.put(bytes);
		buffer.flip();
		return buffer;
	}

    static public FloatBuffer matrixBuffer() {
    	BUF16F.clear();
    	return BUF16F;
    }

    static public FloatBuffer wrap(Matrix4f m) {
    	BUF16F.clear();
    	m.store(BUF16F);
    	BUF16F.flip();
		return BUF16F;
	}

    static public FloatBuffer wrap(Vector3f v) {
    	BUF4F.clear();
    	v.store(BUF4F);
    	BUF4F.flip();
		return BUF4F;
	}

    static public FloatBuffer wrap(float x,float y,float z,float w) {
    	BUF4F.clear();
    	BUF4F.put(x);
    	BUF4F.put(y);
    	BUF4F.put(z);
    	BUF4F.put(w);
    	BUF4F.flip();
		return BUF4F;
	}
    
    /*
     * Buffer creation functions, pass-through to lwjgl.
     */
    
    static public FloatBuffer wrap(float[] vertices) {
        // Each call allocates its own buffer, so results stay valid across calls; an empty array
        // gives a zero-length buffer.
        FloatBuffer vbo = BufferUtils.createFloatBuffer(vertices.length);
        vbo.put(vertices);
        vbo.flip();
        return vbo;
	}

    static public DoubleBuffer wrap(double[] vertices) {
        DoubleBuffer vbo = BufferUtils.createDoubleBuffer(vertices.length);
        vbo.put(vertices);
        vbo.flip();
        return vbo;
	}

    static public IntBuffer wrap(int[] vertices) {
        IntBuffer vbo = BufferUtils.createIntBuffer(vertices.length);
        vbo.put(vertices);
        vbo.flip();
        return vbo;
	}

}
