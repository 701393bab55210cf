package org.velrador.vis;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.elvator.graph.Node;
import org.velrador.vis.visnode.VisImage;
import org.velrador.vis.visnode.VisImagefield;
import org.velrador.vis.visnode.VisKeycloud;
import org.velrador.vis.visnode.VisKeyword;
import org.velrador.vis.visnode.VisNode;
import org.velrador.vis.visnode.VisObj;
import org.velrador.vis.visnode.VisRefreshKeyword;
import org.velrador.vis.visnode.VisText;
import org.lwjgl.util.vector.Vector3f;

/**
 * Makes the VisNode that shows a node of a given type.
 */
public class VisNodeFactory {

	/** Types the sources produce. thumbnail, URL and next are read by their parents and get no node. */
	static final Map<String, Class<? extends VisNode>> types = new HashMap<String, Class<? extends VisNode>>();
	static {
		types.put("keycloud", VisKeycloud.class);
		types.put("imagefield", VisImagefield.class);
		types.put("keyword", VisKeyword.class);
		types.put("refreshKeyword", VisRefreshKeyword.class);
		types.put("text", VisText.class);
		types.put("image", VisImage.class);
		types.put("video", VisImage.class);
		types.put("obj", VisObj.class);
	}

	/**
	 * @return the VisNode for node's type, or null if no class shows that type. Besides the
	 * source types, a type names a node class of the visnode package without "Vis" (Melfa -> VisMelfa).
	 */
	public static VisNode create(Node node, Vector3f position) {
		Class<?> c = types.get(node.type);
		try {
			if (c == null)
				c = Class.forName(VisNode.class.getPackage().getName() + ".Vis" + node.type);
			if (!VisNode.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers()))
				return null;
			// some gadgets (VisKUKA) have a package private constructor
			Constructor<?> constructor = c.getDeclaredConstructor(Node.class, Vector3f.class);
			constructor.setAccessible(true);
			return (VisNode) constructor.newInstance(node, position);
		} catch (ClassNotFoundException e) {
			return null;
		} catch (NoSuchMethodException e) {
			return null; // not built from a node (VisRoot, VisStructure...)
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
