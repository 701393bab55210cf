package org.velrador.vis.visnode;

import static org.lwjgl.opengl.GL11.*;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.elvator.gl.GLPrimitives;
import org.elvator.gl.Texture;
import org.elvator.graph.Node;
import org.velrador.vid.AVImageLoader;
import org.velrador.vid.AVStreamingThread;
import org.velrador.vid.VideoTexture;
import org.velrador.vis.Prefs;
import org.velrador.vis.VisEvent;
import org.lwjgl.util.vector.Vector3f;

/**
 * An image or video. In the scene it shows a thumbnail (the node's "thumbnail" sub node, else
 * the picture itself, else a still of the video); a click shows the large picture on the hud,
 * where a video plays, and a click there closes it. Pictures load on a loader thread, the
 * texture is made when first drawn.
 */
public class VisImage extends VisNodeDraggable {

	/** the large image or video a click shows */
	public String large;

	/** the picture shown, null while loading */
	public volatile Texture tex;

	/** a thumbnail in the scene, else the large picture on the hud */
	boolean thumb;

	/** known to be a video, so no image reader is tried */
	boolean video;

	boolean failed;

	/** longest side of a thumbnail, fitting box of a large picture */
	final float THUMBSIZE = 10, LARGEWIDTH = 20, LARGEHEIGHT = 15;

	/** pixels of a playing video's frames, of a large picture at most */
	final int VIDEOPIXELS = 1000000, LARGEPIXELS = 4000000;

	static final ExecutorService loader = Executors.newFixedThreadPool(2, r -> {
		Thread t = new Thread(r, "VisImage loader");
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		return t;
	});

	/** node text: the image or video (type "video") */
	public VisImage(Node n, Vector3f p) {
		super(n, p);
		large = n.text;
		thumb = true;
		video = n.type.equals("video");
		String t = n.getSubNodeText("thumbnail");
		start(t != null ? t : large, t != null);
	}

	public VisImage(String large, String url, Vector3f p, boolean thumb) {
		super(null, p);
		this.large = large;
		this.url = url;
		this.thumb = thumb;
		start(large, false);
	}

	void start(final String src, final boolean isThumbnail) {
		fit(4, 3);
		loader.execute(new Runnable() {
			public void run() {
				load(src, isThumbnail);
			}
		});
	}

	/** sizes me to the picture's aspect */
	void fit(int iw, int ih) {
		float s = thumb ? Math.min(THUMBSIZE / iw, THUMBSIZE / ih) : Math.min(LARGEWIDTH / iw, LARGEHEIGHT / ih);
		w = iw * s;
		h = ih * s;
		radius = (float) Math.sqrt(w * w + h * h) / 2;
	}

	/**
	 * Reads the picture; what no image reader takes is opened as a video: a still of it for a
	 * thumbnail, the playing stream for a large one.
	 */
	void load(String src, boolean isThumbnail) {
		try {
			BufferedImage img = video && !isThumbnail ? null : read(src);
			if(img == null) {
				if(thumb) {
					AVImageLoader still = new AVImageLoader(src, true);
					img = toImage(still.pixels, still.width, still.height);
					still.free();
				} else {
					AVStreamingThread stream = new AVStreamingThread(src, VIDEOPIXELS);
					VideoTexture vt = new VideoTexture(stream);
					fit(vt.width, vt.height);
					stream.start();
					tex = vt;
					return;
				}
			}
			img = shrink(img, thumb ? Prefs.current.thumbpixels : LARGEPIXELS);
			fit(img.getWidth(), img.getHeight());
			tex = new Texture(img);
		} catch (Exception e) {
			failed = true;
			System.out.println("VisImage: can't load " + src + ": " + e);
		}
	}

	/** an image from a URL or path, null if it is no image */
	static BufferedImage read(String src) throws IOException {
		if(!src.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*"))
			return ImageIO.read(new File(src));
		URLConnection con = new URL(src).openConnection();
		con.setConnectTimeout(Prefs.current.timeout);
		con.setReadTimeout(Prefs.current.timeout);
		try (InputStream in = con.getInputStream()) {
			return ImageIO.read(in);
		}
	}

	/** BGRA pixels as an image */
	static BufferedImage toImage(ByteBuffer bgra, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++) {
				int i = (y * w + x) * 4;
				img.setRGB(x, y, (bgra.get(i + 2) & 0xff) << 16 | (bgra.get(i + 1) & 0xff) << 8 | (bgra.get(i) & 0xff));
			}
		return img;
	}

	/** scaled down to at most pixels pixels, keeping the aspect */
	static BufferedImage shrink(BufferedImage img, int pixels) {
		int iw = img.getWidth(), ih = img.getHeight();
		if(iw * ih <= pixels)
			return img;
		float s = (float) Math.sqrt((float) pixels / (iw * ih));
		int sw = Math.max(1, (int) (iw * s)), sh = Math.max(1, (int) (ih * s));
		BufferedImage small = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = small.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, sw, sh, null);
		g.dispose();
		return small;
	}

	void renderSelf() {
		Texture t = tex;
		glDisable(GL_LIGHTING);

		if(t != null) {
			glColor4f(1, 1, 1, 1);
			if(t instanceof VideoTexture)
				((VideoTexture) t).render(getRoot().client.dt);
			else
				t.render();
			GLPrimitives.renderQuad(-w / 2, -h / 2, w / 2, h / 2, t.imagewidth, t.imageheight);
			glDisable(GL_TEXTURE_2D);
		}

		// a frame while loading, red if loading failed, white while hovered
		if(t == null || isHoovered()) {
			if(isHoovered())
				glColor3f(1, 1, 1);
			else if(failed)
				glColor3f(1, 0, 0);
			else
				glColor4f(0.5f, 0.5f, 0.5f, 0.5f);
			glBegin(GL_LINE_LOOP);
			glVertex2f(-w / 2, -h / 2);
			glVertex2f(w / 2, -h / 2);
			glVertex2f(w / 2, h / 2);
			glVertex2f(-w / 2, h / 2);
			glEnd();
		}
	}

	void handleEvent(VisEvent event) {
		super.handleEvent(event);

		if(event.getID() == MouseEvent.MOUSE_CLICKED) {
			if(thumb)
				showLarge();
			else
				kill();
		}
	}

	/** shows my large picture on the hud, in place of the one shown before */
	void showLarge() {
		VisHUD hud = getRoot().client.hud;
		for(VisNode n : hud.children)
			if(n instanceof VisImage && !((VisImage) n).thumb)
				n.kill();
		hud.add(new VisImage(large, url, new Vector3f(0, 0, -20), false));
	}

	void killSelf() {
		super.killSelf();
		if(tex instanceof VideoTexture)
			((VideoTexture) tex).close();
	}
}
