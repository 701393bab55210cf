package org.velrador.vis.visnode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.elvator.gl.GLUtil;
import org.elvator.graph.Node;
import org.velrador.util.Scripter;
import org.velrador.vis.Stats;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

/** 
 * Container for a Node object, vis-ish related data and methods.
 */
public abstract class VisNode {

    /** My graph node. May be null. */
	public Node node;

    /** My parent container. Null for my VisRoot root. Set when
     * I am added to the parent's children list. */
    public VisNode parent;
    
	/** Storage for my children. */
	public List<VisNode> children = new CopyOnWriteArrayList<VisNode>();

	/** Position relative to my parent, in parent's coordinate system */
	public Vector3f position;

    /** Transformation stack values I belong to when drawn */
	public Matrix4f currentTransform = new Matrix4f();

	/** The spherical radius I want to have visible.
	 * May be set to +infinity, for not being frustum culled.
	 */
	public float radius=Float.MAX_VALUE;

	/** Setting this to true will turn off auto-layouting */
	public boolean layoutLocked=false;
	
	/** Was last traversed node in frustum 
	 * or does not care about frustum cull */
	public boolean isVisible;
	
	/** URL for this node, may be null. */
	public String url;
	
	/** Constructor. To be called by extending subclasses. */
	protected VisNode(Node node, Vector3f pos) {
		this.node = node;
	// pos is copied, so later changes to the caller's vector do not move this node.
	if(pos==null)
			position = new Vector3f();
		else 
			position = new Vector3f(pos);
	}
	
    /** Get the root of graph I'm within. Not very efficient, do not
     * use permanently. */
    public VisRoot getRoot() {
    	VisNode n = this;
		// Requires being attached under a VisRoot, otherwise the walk reaches a null parent and
		// throws NullPointerException.
		while(!(n instanceof VisRoot)) 
				n = n.parent;
		return (VisRoot)n;
	}
	

    /** Add node to my children. Does not invoke addedToGraph etc. */
	public void add(VisNode node) {
		children.add(node);
		// remove() does not clear parent again.
		node.parent=this;
	}

	/** Remove node from my children. Does not invoke removedFromGraph etc. */
	public void remove(VisNode node) {
		children.remove(node);
	}
	
	/** kill my children and me, and remove me from my parent */
	public final void kill() {
		// children is copy-on-write, so each child removing itself during kill() does not disturb
		// this loop.
		for( VisNode n : children )
		{
			n.kill();
		}
			
		// Runs before detaching, so killSelf can still reach the root through parent.
		killSelf();
		
		if(parent!=null) parent.remove(this);
	}
	
	void killSelf() {}

	void transform() 
	{
		GL11.glTranslatef(position.x, position.y, position.z);
	}

	/**
	 * Maps a point from my local space into target's local space, using the transforms captured at
	 * the last render.
	 */
	public Vector3f traverse(VisNode target, Vector3f pos)
	{	
		Vector3f r = new Vector3f(pos);
    
		Matrix4f m = new Matrix4f();
		m.load(target.currentTransform);
    
		m.invert ();
		Matrix4f.mul (m, currentTransform , m);
    
		Vector4f v = Matrix4f.transform(m, new Vector4f( r.x, r.y, r.z, 1 ), null);
		
		return new Vector3f( v );
	}

    /** Radius of the sphere enclosing me and all my children. */
	float getExtends() {
		// Recursive over the whole subtree on every call. With the default radius of MAX_VALUE the
		// result is MAX_VALUE.
		float w = radius;
		
		for( VisNode child : children)
			w = Math.max(child.position.length() + child.getExtends(), w);

		return w;
	}
	
	/** render node and all children */
	public void render() 
	{
	
		GL11.glPushMatrix();
		
		transform();
		
		// Captured after transform(), so it includes my own translation. traverse and ray building
		// rely on this.
		GLUtil.getTransform(currentTransform);

		if( GLUtil.showExtents )
			GLUtil.debugDoubleSphere(getExtends(),radius);
		
		// infinite radius skips the frustum test
		isVisible = radius==Float.POSITIVE_INFINITY || GLUtil.inFrustum( getExtends() );
		
		if(isVisible) renderVisible();
		
		GL11.glPopMatrix();
		
		Stats.current.nodesTested++;
	}

	abstract void renderSelf();

    /** render me and my children, called only when visible. */
	void renderVisible() {	
		// renderSelf runs after the children, so GL state it leaves behind cannot affect them.
		handleEvents();
		for( VisNode child : children )
			child.render();
		renderSelf();
	
		Stats.current.nodesRendered++;
	}	
	
	/** process events, if nessessary. */
	void handleEvents() {}
	
	/** Auto-layouts my components around our mean position.
	 * @return the mean position relative to mine.
	 */
	public Vector3f center() {
		Vector3f mean = new Vector3f();
		
		for( VisNode child : children )
			Vector3f.add(mean, child.position, mean);

		// without children the mean stays at my origin
		if( !children.isEmpty() )
			mean.scale( 1.0f / children.size() );

		for( VisNode child : children )
			Vector3f.sub(child.position, mean, child.position);
		
		return mean;
	}

    /**
     * Search for a VisNode of given type in the tree with root n, depth-first.
     */ 
	static VisNode findNode(VisNode n, Class<?> type) {
		// Also matches subclasses, and n itself is tested before its children.
		if( type.isAssignableFrom(n.getClass() ) )
			return n;
		
		for( VisNode child : n.children ) {
			VisNode r = findNode(child, type);
			if(r!=null) return r;
		}

		return null;
	}

    /**
     * Search for a VisNode of given type in my tree, depth-first.
     */
    public VisNode findNode(Class<?> type) {
    	return findNode(this, type);
    }
    
    /**
     * Search for a child VisNode of given type.
     */
    public VisNode getNode(Class<?> type) {
    	for( VisNode child : children )
			if( type.isAssignableFrom(child.getClass() ) )
				return child;
		
		return null;
    }
    
	@Override
	public String toString() {
		String s = super.toString();
		// Keeps "SimpleName@hash" and prefixes the parent path, e.g. "VisRoot@1f/VisMotion@2a".
		s=s.substring(s.lastIndexOf('.')+1);

		if(parent!=null)
			s = parent.toString() + "/" + s;
		
		return s;
	}

    public String toScript(String targetVariable) {
        String className = getClass().getName();

        // Emits only this node's constructor call and url. Children are not included.
        String nodePart = node==null ? "null" : "new Node("+node.id+",'"+Scripter.escape(node.text)+"','"+Scripter.escape(node.type)+"')";
        String vectorPart = "new Vector3f("+position.x+","+position.y+","+position.z+")";        
        String out = "var "+targetVariable+"=new "+className+"("+nodePart+","+vectorPart+");\n";
        if(url!=null)
                out+=targetVariable+".url='"+Scripter.escape(url)+"';\n";
        return out;
    }

}
