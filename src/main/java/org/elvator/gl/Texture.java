package org.elvator.gl;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import javax.swing.ImageIcon;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GLContext;

/**
 * A 2D texture. The pixels are kept in a power-of-two texture whose upper left part
 * holds the image, top row at v=0. The GL texture is made on the first render() in a GL
 * context, so a Texture may be built on any thread.
 */
public class Texture {

	/** size of the pixel data in pixels */
	public int width, height;

	/** share of the texture the image covers, to use as texture coordinates (see GLPrimitives.renderQuad) */
	public float imagewidth, imageheight;

	int id;
	ContextCapabilities context; // the context id belongs to
	int texw, texh, format;
	boolean mipmap;
	ByteBuffer image; // pixels of the image constructors, uploaded to each new context

	/** A texture holding the image, mipmapped. */
	public Texture(BufferedImage img) {
		this(img.getWidth(), img.getHeight(), GL11.GL_RGBA, true);
		int[] argb = img.getRGB(0, 0, width, height, null, 0, width);
		ByteBuffer b = BufferUtils.createByteBuffer(argb.length*4);
		for (int p : argb)
			b.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
		b.flip();
		image = b;
	}

	/** Waits for the image to load, then as Texture(BufferedImage). */
	public Texture(Image img) {
		this(toBufferedImage(img));
	}

	static BufferedImage toBufferedImage(Image img) {
		if (img instanceof BufferedImage) return (BufferedImage) img;
		img = new ImageIcon(img).getImage(); // waits for loading
		BufferedImage b = new BufferedImage(Math.max(1, img.getWidth(null)), Math.max(1, img.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
		b.getGraphics().drawImage(img, 0, 0, null);
		return b;
	}

	/**
	 * An empty texture for w*h pixels given later by setPixels.
	 * @param glFormat pixel format of setPixels' data, e.g. GL_RGBA or GL_BGRA
	 * @param mipmap build mipmaps on each upload
	 */
	public Texture(int w, int h, int glFormat, boolean mipmap) {
		width = w;
		height = h;
		format = glFormat;
		this.mipmap = mipmap;
		texw = Integer.highestOneBit(Math.max(1, w - 1) << 1);
		texh = Integer.highestOneBit(Math.max(1, h - 1) << 1);
		imagewidth = w/(float) texw;
		imageheight = h/(float) texh;
	}

	/** Binds the texture and enables texturing; callers disable GL_TEXTURE_2D when done. */
	public void render() {
		if (context != GLContext.getCapabilities()) {
			create();
			if (image != null) upload(image, width, height);
		}
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
	}

	void create() {
		context = GLContext.getCapabilities();
		id = GL11.glGenTextures();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, mipmap ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP);
		if (mipmap) GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_GENERATE_MIPMAP, GL11.GL_TRUE);
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, texw, texh, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
	}

	/** Replaces the image by w*h pixels of 4 bytes each in this texture's format; call on the GL thread. */
	public void setPixels(ByteBuffer pixels, int w, int h) {
		if (context != GLContext.getCapabilities()) create();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
		upload(pixels, w, h);
	}

	void upload(ByteBuffer pixels, int w, int h) {
		GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
		GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, w, h, format, GL11.GL_UNSIGNED_BYTE, pixels);
	}
}
