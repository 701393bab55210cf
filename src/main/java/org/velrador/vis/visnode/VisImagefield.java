package org.velrador.vis.visnode;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.elvator.gl.GLPrimitives;
import org.elvator.gl.GLTextPanel;
import org.elvator.graph.Node;
import org.velrador.vis.Stats;
import org.velrador.vis.VisEvent;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector3f;

/**
 * The VisImagefield is a VisNode containing VisImages. It displays them in
 * various formations ("layouts"). It can be paginated by the MoreButton,
 * which fetches more images into this field.
 * 
 * The images can also be shown one after another as a slideshow on the hud.
 */

public class VisImagefield extends VisNodeTransformable {
	
	//---- slideshow ----
	
	float slideTimer = Float.POSITIVE_INFINITY;
	/**
	 * Index into children of the image currently shown on the hud; only VisImage children are
	 * used.
	 */
	int currentslide;
	
	//---- layouts ----

	final float LAYOUT_TIME = 3f;

	final int	LAYOUT_STACK = 0,
				LAYOUT_PLANE = 1,
				LAYOUT_SPIRAL = 2,
				LAYOUT_CLOUD = 3,
				LAYOUTS_END = 4;

	Vector3f targetPos[] = new Vector3f[0];
	
	public VisImagefield(Node node, Vector3f position) {
		super ( node, position);
		
		layoutLocked = false;
		
		// enclose thumbs in sphere
		radius = 3;
		h = 3;
		w = 3;
		
		add( new HandleButton() );

	}

	float layoutEta = LAYOUT_TIME;
	int layoutMode = LAYOUT_PLANE;
	
	VisNode morebutton = null;
	VisImage slide = null;

	void nextSlide() {
		
		currentslide ++;
		// Wraps to 0 past the end. The handle is no slide; without any picture the slideshow ends.
		if ( currentslide > children.size() -1) currentslide = 0;
		int tries = children.size();
		while ( !(children.get(currentslide)instanceof VisImage) || children.get(currentslide) instanceof HandleButton) {
			if ( tries-- == 0) { setSlideshow(false); return; }
			currentslide ++;
			if ( currentslide > children.size() -1) currentslide = 0;
		}
		
		VisImage   picture = (VisImage)children.get(currentslide);
		String     large   = picture.large;
		
		System.out.println("next: " + currentslide + " " + large);
		
		VisImage newslide = new VisImage(large, picture.url, new Vector3f(0, 0, -20), false);
		
		// inherit position
		Vector3f position = null;
		// Keep the old slide's position so a slide moved on the hud stays in place when it is
		// replaced.
		if(slide != null)
			position = slide.position;
		
		// replace
		
		getRoot().client.hud.remove(slide);

		slide = newslide;
		
		getRoot().client.hud.add( slide );
		
		if(position != null)
			slide.position = position;
	}

	/** Selects layout of this imagefield and restarts the layout animation.
	 */
	public void setLayout(int layout) {
		layoutMode = layout;
		// An empty array never matches the child count, so renderSelf recomputes the targets on
		// its next frame.
		targetPos = new Vector3f[0];
		layoutLocked = false;
		layoutEta = LAYOUT_TIME;
	}

	/**
	 * Returns the fractional part of f.
	 */
	float frac(float f) {return f-(int)f;}
	
	/** Compute sequence of vectors to move thumbs to, according to
	 * current layout setting.
	 */
	Vector3f[] computeLayout() {
		
		Vector3f[] vec = new Vector3f[children.size()];
		
		float x = 0, y = 0, z = 0;
		
		int n=vec.length;
		switch(layoutMode) {
		case LAYOUT_STACK:
			for(int i=0; i<n; i++) {
				// Filled from the end: child n-1 gets z=0 and child 0 gets z=-(n-1).
				vec[n-i-1] = new Vector3f(10, 0, -i);
			}
			break;
		case LAYOUT_PLANE:
			
			// plane width grows with sqrt(N) so the plane is about square shaped,
			// 15 units per image minus some room of 7 units
			float w = (float)Math.sqrt(n) * 15 - 7;
			
			for(int i=0; i<n; i++) {
				vec[n-i-1] = new Vector3f(10+x, 5-y, z);
				
				// nested imagefields are placed right beside the plane
				if(children.get(n-i-1) instanceof VisImagefield)
					vec[n-i-1] = new Vector3f(w + 15, 0, 0);

				// FIXME: this z-ordering is a sloppy solution and might cause
				// overlapping thumbs
				z = frac(x/100 + (int)(x/100)/2f)  +  frac(y/100);
				
				// Example: n=9 gives w=38, so x runs 0, 15, 30 and then wraps to the next row.
				// That makes a 3x3 grid.
				x += 15;
				if(x > w) {	x = 0; y += 15; }
			}
			break;
		case LAYOUT_SPIRAL:
			z=0;
			for(int i=0; i<n; i++) {
				z -= 6;
				// The angle is i/2 radians on a circle of radius 20, and each image steps 6 units
				// deeper, so the images form a helix.
				float r = (float)Math.sin((float)i/2)*20;
				float u = (float)Math.cos((float)i/2)*20;
				vec[n-i-1] = new Vector3f(r, -u, z);
			}
			break;
		case LAYOUT_CLOUD:
			// Example: n=8 gives a 30-unit cube, with z stepping by -3.75. x and y are random, so
			// each recompute gives a new cloud.
			float side = (float)Math.cbrt(n)*15;
			z=0;
			for(int i=0; i<n; i++) {
				z -= side/n;
				float randomX = (float)Math.random() * side;
				float randomY = (float)Math.random() * side;
				vec[n-i-1] = new Vector3f(randomX, 20-randomY, z);
			}
			
			break;
		}
		
		return vec;
	}

	@Override
	/** Renders the children sorted by the z component of their current transform,
	 * so alpha-overlapping thumbnails are drawn in depth order.
	 */
	void renderVisible() {
		// Sort a copy, because the order of children decides which target position each child
		// gets.
		List<VisNode> nodes = new LinkedList<VisNode>();
		nodes.addAll(children);
		
		Collections.sort(nodes, new Comparator<VisNode>() {
        	 public int compare(VisNode n1, VisNode n2){
        		 // Nodes with a smaller m32 (z translation) are drawn first.
        		 return Float.compare(n1.currentTransform.m32, n2.currentTransform.m32);
        	 }
        });
		
		// render children sorted
		for(VisNode node : nodes)
			node.render();

		// self
		this.renderSelf();
		this.handleEvents();

		Stats.current.nodesRendered ++;
	}
		
	/**
	 * Runs the slideshow and moves the children towards their layout positions.
	 */
	@Override void renderSelf() {
		
		// if we are empty (if taken over by a parent imagefield) we show nothing
		// (not even the morebutton)
		if(children.size() == 0) return;
		
		// add morebutton once we have a url to fetch more from
		if(morebutton == null && url != null )
			add(morebutton = new MoreButton(new Vector3f(0,5,0)));
		
		// deal with slideshow
		float dt = getRoot().client.dt;
		
		// While the slideshow is off the timer is infinite, so it never drops below 0.
		slideTimer -= dt;
		if(slideTimer < 0)  {
			
			// if the slide was removed from the hud, stop the slideshow
			if( getRoot().client.hud.children.contains(slide) == false)
				setSlideshow(false);
			
			else {
				slideTimer = 5;
				nextSlide();
			}
		}


		// layout finished, stop here
		if(layoutLocked) return;
		
		// if our child count changed, re-create target layout
		if(targetPos.length != children.size())
			targetPos = computeLayout();
	
		// move children towards their target position (if still moving)
		int i=0;
		for(VisNode node : children) {
			
			// only compute defined layouts
			if( i >= targetPos.length) break;
			
			Vector3f diff = Vector3f.sub(targetPos[i], node.position, null);
								
			if(layoutEta > 0) {
				// Each frame the child moves the fraction dt/layoutEta of its remaining distance.
				// Example: eta 3 and dt 0.1 cover 1/30 of the gap. The fraction grows as eta
				// shrinks.
				diff.scale( dt/layoutEta );
				Vector3f.add(node.position, diff, node.position);
			} else
				node.position = targetPos[i];
			
			i++;
		}
		
		// This is checked before the decrement, so on the locking frame every child has already
		// been snapped to its target.
		if(layoutEta < 0) {
			layoutLocked = true;
		}

		layoutEta -= dt;
	}

	/**
	 * Enables/disables slideshow.
	 * @param enabled
	 */
	void setSlideshow(boolean enabled) {

		if( enabled ) {
			// nextSlide starts from the slide after currentslide.
			slideTimer = 5;
			nextSlide();
		} else {
			
			getRoot().client.hud.remove(slide);
			slide = null;
			slideTimer = Float.POSITIVE_INFINITY;
		}
	}
	
	/** Handles clicks: with Shift held the slideshow is toggled,
	 * otherwise the next layout is selected.
	 * 
	 * @see org.velrador.vis.VisEvent
	 */
	@Override
	void handleEvent(VisEvent event) {

		super.handleEvent(event);

		if(event.getID() == MouseEvent.MOUSE_CLICKED) {	

			if((event.getModifiers() & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK) {
					// An infinite timer means the slideshow is off, so this toggles it.
					setSlideshow(slideTimer == Float.POSITIVE_INFINITY);
			}
			else {
				// Cycles 0..3 and wraps back to LAYOUT_STACK.
				layoutMode ++;
				
				if(layoutMode == LAYOUTS_END)
					layoutMode = LAYOUT_STACK;
			
				setLayout(layoutMode);
				
				// on button 1, apply the layout from the topmost imagefield down
				if(event.getButton() == MouseEvent.BUTTON1) {
					// Climb to the outermost enclosing imagefield so that the whole nested tree
					// gets the same layout.
					VisNode n = this;
					while(n.parent instanceof VisImagefield) n = n.parent;
					((VisImagefield)n).propagateLayout(layoutMode);
				}
			}
		}
	}
	
	/**
	 * Applies this layout to myself and all children imagefields.
	 * @param layout
	 */
	void propagateLayout( int layout ) {
		setLayout( layout );
		for(VisNode node:children)
			if(node instanceof VisImagefield)
				((VisImagefield)node).propagateLayout( layout );
	}
	

	/**
	 * Add single images and absorb children VisImageFields.
	 */
	@Override
	public void add(VisNode node) {
		// add node to us
		children.add(0, node);
		
		// New nodes go to the front of children.
		node.parent = this;
		
		// if we got offered an ImageField as child, take all images out of it
		if(node instanceof VisImagefield) {
			// This field keeps its own HandleButton. The absorbed field's images are re-parented
			// here one by one.
			for (VisNode n : node.children)
				if (!(n instanceof HandleButton))
					this.add(n);
			
			// remove it from children
			remove(node);		
			// Lets renderSelf add a fresh MoreButton, since the old one removed itself when
			// clicked.
			morebutton = null;
			
			// visible re-layout one-shot
			this.propagateLayout(layoutMode);
		}
	}
	
	/**
	 * Fetch more pictures and display them on this Imagefield
	 */
	void fetchMore() {
		
		int start = 1;
		
		// "&start=" must be the last parameter, because everything after it is parsed as the
		// number. Example: "...&start=3" becomes "...&start=4", and a url without it gets
		// "&start=2".
		int iStartIdx = url.indexOf("&start=");
		
		if(iStartIdx > 0) {
			start = Integer.parseInt( url.substring(iStartIdx+7) );
			url = url.substring(0, iStartIdx);
		}
		
		// raise page counter
		url += "&start="+(start+1);
		 
		getRoot().fetch(url, this);
	}

	///////////////////////////////////////////////////////////////////////////
	/// following are procedural nodes belonging to this imageField
	///////////////////////////////////////////////////////////////////////////
	
	/** A handle button.
	 * 
	 * The handle to grab the image field by. Events it receives are passed
	 * to the image field, with the hit point moved by the handle's position.
	 */
	class HandleButton extends VisImage implements VisUI {

		protected HandleButton() {
			super( new Node("icons/move.png"), new Vector3f());
		}
		
		/** Passes events to imagefield */
		void handleEvent(VisEvent ve) {	
			// Shift the hit point from handle space into field space before passing the event on.
			Vector3f.add(ve.hit, position, ve.hit);
			((VisNodeMousable)parent).handleEvent(ve);
		}

		/** Hit test against the bounding sphere. */
		@Override
		boolean hit(Ray r, Vector3f out) {
			
			hitViewParallel(r, out);
			return hitSphere(r);
		}
		
		/** Renders the icon with a shaded box, or a bigger hit volume without texture. */
		@Override
		void renderSelf() {
			GL11.glRotatef(180, 0, 0, 1);
			if ( tex == null ) {
				super.renderSelf();
				// Without a texture the handle gets a 5-unit hit sphere.
				radius = 5f;
			} else {
				tex.render();
			
				if(isHoovered()) {
					GLPrimitives.renderShadedBox(w*0.6f, h*0.6f, 2, 1,0,0);
				} else {
					GLPrimitives.renderShadedBox(w*0.6f, h*0.6f, 2, 2,1,0);
				}
				GL11.glDisable(GL11.GL_TEXTURE_2D);
			}
		}

	}
	
	
	/**
	 * A button (+) to load more images of this search into this field.
	 * When pressed, it removes itself and asks the field to fetch more.
	 */
	class MoreButton extends VisButton {

		GLTextPanel plus;
		
		public MoreButton( Vector3f position) {
			
			super("", position);
			
			radius = 10;
			h=10;
			w=10;
		}
		
		public void handleClick(int button) {
			// Remove the button first, so that a repeated click cannot fetch the same page twice.
			parent.remove ( this );
			fetchMore();
			
		}
		
		@Override
		void renderSelf() {
			
			if(plus == null) plus = new GLTextPanel("+",0,0);
			
			GL11.glColor3f(0.7f,1,0);
			
			GL11.glTranslatef(-radius/2, -radius/2, 0 );
			GL11.glScalef(radius/2, radius, 0);

			plus.render();

			
			if(isHoovered()) {
				if ( helpPanel == null )
					helpPanel = new GLTextPanel(help, 0,0);
				
				GL11.glPushMatrix();
				GL11.glTranslatef(1,-0.5f,0);
				GL11.glScalef(0.5f,1,1);
				helpPanel.render();
				GL11.glPopMatrix();
				GL11.glColor4f(1,1,1,0.5f);
				
			}
		}
	}
}
