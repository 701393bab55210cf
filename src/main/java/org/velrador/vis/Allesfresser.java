package org.velrador.vis;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.elvator.gl.GLTextOverlay;
import org.elvator.graph.Node;
import org.velrador.vis.visnode.VisAudio;
import org.velrador.vis.visnode.VisDir;
import org.velrador.vis.visnode.VisImage;
import org.velrador.vis.visnode.VisMotion;
import org.velrador.vis.visnode.VisNode;
import org.velrador.vis.visnode.VisObj;
import org.velrador.vis.visnode.VisRoute;
import org.velrador.vis.visnode.VisSVG;
import org.lwjgl.util.vector.Vector3f;

import static org.velrador.util.FileUtils.extension;

/**
 * Eats whatever is dropped on the panel or pasted with Ctrl+V: files and URLs become the nodes
 * that show their kind, scripts run, any other text becomes a keyword. New nodes appear side by
 * side in front of the view.
 */
public class Allesfresser implements DropTargetListener {

	static final List<String> AUDIO = Arrays.asList("wav", "mp3", "ogg", "flac", "m4a", "aac", "opus", "wma");
	static final List<String> VIDEO = Arrays.asList("mp4", "avi", "mkv", "webm", "mov", "mpg", "mpeg", "flv", "ogv", "wmv", "m4v", "3gp");

	static final DataFlavor URI_LIST = uriList();

	/** distance from the eye at which new nodes appear, and their spacing */
	final float DISTANCE = 40, SPACING = 15;

	VisClient client;

	public Allesfresser(VisClient client) {
		this.client = client;
	}

	static DataFlavor uriList() {
		try {
			return new DataFlavor("text/uri-list;class=java.lang.String");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	// ---- drop and paste ----

	/** Ctrl+V: eats the clipboard's content. */
	public void frissClipboard() {
		Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		if(t == null || !friss(t))
			report("Nothing to paste.");
	}

	static boolean accepts(Transferable t) {
		return t.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || t.isDataFlavorSupported(URI_LIST)
				|| t.isDataFlavorSupported(DataFlavor.stringFlavor);
	}

	/** Turns a transfer's files, URLs or text into nodes in the scene; false if it held none. */
	boolean friss(Transferable t) {
		List<VisNode> nodes = new ArrayList<VisNode>();
		try {
			// on X11 a uri-list of web URLs comes as an empty file list too
			if(t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
					&& !((List<?>) t.getTransferData(DataFlavor.javaFileListFlavor)).isEmpty()) {
				for(Object f : (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor))
					nodes.add(frissFile(((File) f).getPath()));
			} else if(t.isDataFlavorSupported(URI_LIST)) {
				for(String line : ((String) t.getTransferData(URI_LIST)).split("\r?\n"))
					if(line.trim().length() > 0 && !line.startsWith("#"))
						nodes.add(frissFile(line.trim()));
			} else if(t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				nodes.addAll(frissText((String) t.getTransferData(DataFlavor.stringFlavor)));
			} else {
				return false;
			}
		} catch (Exception e) {
			report("Can't take that: " + e);
			return false;
		}
		place(nodes);
		return true;
	}

	/**
	 * Lines that are all URLs, absolute or existing paths are eaten one by one, any other text
	 * becomes one keyword.
	 */
	List<VisNode> frissText(String text) {
		List<VisNode> nodes = new ArrayList<VisNode>();
		text = text.trim();
		if(text.length() == 0)
			return nodes;

		String[] lines = text.split("\\s*\r?\n\\s*");
		for(String line : lines)
			if(!isURL(line) && !line.startsWith("file:") && !new File(line).isAbsolute() && !new File(line).exists()) {
				nodes.add(keyword(text));
				return nodes;
			}
		for(String line : lines)
			nodes.add(frissFile(line));
		return nodes;
	}

	/** Adds the nodes to the scene, in a row across the view, DISTANCE in front of the eye. */
	void place(List<VisNode> nodes) {
		nodes.removeAll(Arrays.asList((VisNode) null));
		if(nodes.isEmpty())
			return;

		// the view looks along -(sin angle, 0, cos angle), as VisClient.setLookAt has it
		MouseViewpoint vp = client.mouseViewpoint;
		Vector3f ahead = new Vector3f(-(float) Math.sin(vp.angle), 0, -(float) Math.cos(vp.angle));
		Vector3f right = new Vector3f(-ahead.z, 0, ahead.x);

		float x = -SPACING * (nodes.size() - 1) / 2;
		for(VisNode n : nodes) {
			n.position.set(vp.x + ahead.x * DISTANCE + right.x * x, vp.y, vp.z + ahead.z * DISTANCE + right.z * x);
			x += SPACING;
			client.root.add(n);
			client.root.lastVisNode = n;
		}
	}

	// ---- one file ----

	/**
	 * The node showing a file, or null: a directory gives a VisDir, an image or video a
	 * VisImage, a Wavefront model a VisObj, an SVG a VisSVG, a track (.trk) a VisRoute, a
	 * recording (.pos) a VisMotion, a sound a VisAudio, a text file a keyword of its text; a
	 * script (.vs) is run and gives null. A web URL gives an image or video, else a keyword.
	 * What can't be read is reported and gives null.
	 */
	public VisNode frissFile(String urlOrPath) {
		try {
			if(isURL(urlOrPath))
				return frissURL(urlOrPath);

			String path = localPath(urlOrPath);
			File f = new File(path);
			if(!Files.isReadable(f.toPath())) {
				report("Can't read " + path);
				return null;
			}
			if(f.isDirectory())
				return new VisDir(new Node(path.hashCode(), path, "Dir"), new Vector3f());

			String ext = extension(path);
			if(isImage(ext)) {
				if(!isImageFile(f)) {
					report("Not an image: " + path);
					return null;
				}
				return new VisImage(new Node(path.hashCode(), path, "image"), new Vector3f());
			}
			if(VIDEO.contains(ext))
				return new VisImage(new Node(path.hashCode(), path, "video"), new Vector3f());
			if(AUDIO.contains(ext))
				return new VisAudio(new Node(path.hashCode(), path, "Audio"), new Vector3f());
			if(ext.equals("obj"))
				return new VisObj(new Node(path.hashCode(), path, "obj"), new Vector3f());
			if(ext.equals("svg"))
				return new VisSVG(new Node(path.hashCode(), path, "SVG"), new Vector3f());
			if(ext.equals("pos"))
				return new VisMotion(new Node(path.hashCode(), path, "Motion"), new Vector3f());
			if(ext.equals("trk")) {
				VisRoute route = new VisRoute(new Node(path.hashCode(), path, "Route"), new Vector3f());
				// playing the marker takes three points
				if(route.pts.length < 3) {
					report("Not a track: " + path);
					return null;
				}
				return route;
			}
			if(ext.equals("vs")) {
				VisClientScriptHelper.getScripter(client).source(path);
				return null;
			}

			byte[] bytes = Files.readAllBytes(f.toPath());
			for(byte b : bytes)
				if(b == 0) {
					report("Unknown kind of file: " + path);
					return null;
				}
			String text = new String(bytes, StandardCharsets.UTF_8).trim();
			if(text.length() == 0) {
				report("Empty file: " + path);
				return null;
			}
			return keyword(text);
		} catch (Exception e) {
			report("Can't read " + urlOrPath + ": " + e);
			return null;
		}
	}

	VisNode frissURL(String url) {
		String ext = extension(url.replaceFirst("[?#].*", ""));
		if(isImage(ext))
			return new VisImage(new Node(url.hashCode(), url, "image"), new Vector3f());
		if(VIDEO.contains(ext))
			return new VisImage(new Node(url.hashCode(), url, "video"), new Vector3f());
		return keyword(url);
	}

	VisNode keyword(String text) {
		return VisNodeFactory.create(new Node(text.hashCode(), text, "keyword"), new Vector3f());
	}

	static boolean isURL(String s) {
		return s.matches("(?i)(https?|ftp)://.*");
	}

	static boolean isImage(String ext) {
		return ext.length() > 0 && Arrays.asList(ImageIO.getReaderFileSuffixes()).contains(ext);
	}

	/** true if an image reader knows the file's header */
	static boolean isImageFile(File f) throws IOException {
		try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
			return in != null && ImageIO.getImageReaders(in).hasNext();
		}
	}

	/**
	 * A path from "file:///a/b", "file://" + path (as VisDir passes it) or a plain path; escapes
	 * (%20) are undone unless the raw path exists.
	 */
	static String localPath(String s) {
		if(!s.startsWith("file:"))
			return s;
		String p = s.substring(5);
		if(p.startsWith("//"))
			p = p.substring(2);
		if(!new File(p).exists() && p.contains("%"))
			p = URLDecoder.decode(p.replace("+", "%2B"), StandardCharsets.UTF_8);
		return p;
	}

	static void report(String message) {
		System.out.println("Allesfresser: " + message);
		GLTextOverlay.print(message);
	}

	// ---- DropTargetListener ----

	public void dragEnter(DropTargetDragEvent e) {
		dragOver(e);
	}

	public void dragOver(DropTargetDragEvent e) {
		if(accepts(e.getTransferable()))
			e.acceptDrag(DnDConstants.ACTION_COPY);
		else
			e.rejectDrag();
	}

	public void dropActionChanged(DropTargetDragEvent e) {
		dragOver(e);
	}

	public void dragExit(DropTargetEvent e) {
		// nothing was taken yet, nothing to undo
	}

	public void drop(DropTargetDropEvent e) {
		if(!accepts(e.getTransferable())) {
			e.rejectDrop();
			return;
		}
		e.acceptDrop(DnDConstants.ACTION_COPY);
		e.dropComplete(friss(e.getTransferable()));
	}
}
