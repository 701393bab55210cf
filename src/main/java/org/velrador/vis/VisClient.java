package org.velrador.vis;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.elvator.al.ALUtil;
import org.elvator.gl.Buffers;
import org.elvator.gl.GLUtil;
import org.velrador.nubsi.HIDController;
import org.velrador.util.Updater;
import org.velrador.vis.visnode.VisHUD;
import org.velrador.vis.visnode.VisNodeMousable;
import org.velrador.vis.visnode.VisRoot;
import org.velrador.vis.visnode.VisStructure;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Timer;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

/**
 * Provides means to navigate some MouseViewpoint through a scene, and paint that scene using a VisRoot.
 */
public class VisClient {
	public VisClientPanel panel;
	
	/**
	 * Handles elapsed time between frames.
	 */
	Timer timer = new Timer();
	
	public float timescale=1; //!< use to view simulation like fast forward or slow motion
	public  float dt; //!< elapsed time in seconds during last frame.
	
	/** 
	 * A queue for events incoming from the GUI. 
	 * Events can come for example from keyboard or mouse movements or clicks.
	 */
	public List<AWTEvent> events = new LinkedList <AWTEvent>();

	/** 
	 * A queue for events occured in 3d.
	 */
	public List<VisEvent> events3d = new LinkedList <VisEvent>();
	
	/**
	 * The root node of the scene tree to be displayed.
	 */
	public VisRoot root;
	public VisHUD  hud;
	
	public VisNodeMousable hoovered = null; //!<  most used one. used to distinguish if mouse moves or drags
	public VisNodeMousable setHoovered = null; //!< makes HID controller work over several frames.
	public VisNodeMousable dragged = null; //!< to define drags
	
	/**
	 * History of viewpoints for allowing to jump forth and back between them
	 */
	public List <Viewpoint> history=new ArrayList<Viewpoint>();
	
	/**
	 *  index in viewpoint history of last selected viewpoint
	 */
	int viewpointIndex = -1;

	/**
	 * The viewpoint interactively controlled by the user using keyboard and mouse.
	 */
	public MouseViewpoint mouseViewpoint = new MouseViewpoint(); 
	
	/**
	 * A transition from the current mouseViewpoint to some other viewpoint, 
	 * or null if the current mouseViewpoint has not been moved by the user.
	 */
	public TransitionViewpoint transViewpoint = null; 
	
	/**
	 * Controls wether mouseViewpoint is animated, that is moved between history viewpoints.
	 */
	public boolean animateViewpoint = false;
	
	/**
	 * Time since last "proper" movement, used to determine screenshot moment anf animate mouseViewpoint
	 */
	public float timeSinceVpMove = 0;

	
	
	AWTEvent lastDragEvent = null; //!< stores last cursor drag event
	
	public synchronized void reset(){
		if (root!=null) root.kill();
		root=null;
		// Requests collection and finalization of the discarded tree before the new scene is
		// built.
		System.gc();System.runFinalization();
		
		root=new VisRoot(this);
		root.add(new VisStructure());
		hud=new VisHUD(this);
		
		// The new viewpoint's key listener replaces the old one on the panel. This needs panel to
		// be set before reset() runs.
		panel.removeKeyListener(mouseViewpoint.keys);
		mouseViewpoint=new MouseViewpoint();
		panel.addKeyListener(mouseViewpoint.keys);
		mouseViewpoint.forward(-100f); mouseViewpoint.angle=-0.3f;
		
		history.clear();
		animateViewpoint=false;
		transViewpoint=null;
		
		// A failing reset script is only printed, so the reset still completes.
		if (Prefs.current.reset.length()>0) try { VisClientScriptHelper.getScripter(this).evaluate(Prefs.current.reset);  } 
			catch (Exception e) { System.out.println("Init script failed! Check prefs->reset! "+e); }		
	}
	
	
	
	/**
	 * Should be called before using this VisClient's paintGL().
	 * Sets up OpenGL, calls reset() and runs the start script.
	 */	
	public void init() {
		GLUtil.init();
		
		reset();

		if (Prefs.current.start.length()>0) try { VisClientScriptHelper.getScripter(this).evaluate(Prefs.current.start);  } 
			catch (Exception e) { System.out.println("Init script failed! Check prefs->init! "+e); }
	}
	
	
	/**
	 * Adds an event to the list of events to be processed on the next rendering pass.
	 * @param e the Event to be put in the AWTEvent queue
	 */
	public void processEvent(AWTEvent e){
		
		/* 
		 * While the MouseViewpoint is dragged, mouse events go directly to it
		 * instead of being queued.
		 */
		
		if (mouseViewpoint.drag && e instanceof MouseEvent){
			// let the viewpoint handle the event directly
			mouseViewpoint.handleEvent((MouseEvent)e);
			// forget old event
			lastDragEvent=null;
			// Clearing lastDragEvent above stops paintGL from replaying a stale drag.
			return;
		}
		
		// otherwise, enqueue remaining events for processing once a
		// new frame is being repainted
		events.add(e);
		
		// detect and save movements
		if (e.getID()==MouseEvent.MOUSE_MOVED || e.getID()==MouseEvent.MOUSE_PRESSED){
			// no node is hoovered this event!
			setHoovered = null;
		}
		else if (e.getID()==MouseEvent.MOUSE_DRAGGED){
			// remember the drag for repeating it in later frames
			lastDragEvent=e;
		}
		else if (e.getID()==MouseEvent.MOUSE_RELEASED){
			// no node is beeing dragged this event!
			dragged=null;
			lastDragEvent=null;
		}
	}
	
	/**
	 * Should be called once for every frame to be drawn.
	 * Renders a frame of the current scene from the viewpoint to a OpenGL drawing area.
	 * Events for interactive action like dragging the mouse viewpoint around 
	 * are to be dispatched beforehand using processEvent().
	 */
	synchronized public void paintGL(int width,int height) {
		Timer.tick();
		// Timer.tick() must come first because the timer reports time as of the last tick.
		// Resetting it makes the next frame measure only its own time, scaled by timescale.
		dt=timer.getTime()*timescale; timer.reset();
		
		Stats.current.nextFrame();
		Stats.current.eventCount+=events.size();
		
		// take care of viewpoint animations and screenshot triggers
		timeSinceVpMove+=dt;
		// Fires in exactly one frame, the one where the idle time crosses 4 s. For example, 3.9 s
		// plus a dt of 0.2 gives 4.1, and 4.1 - 0.2 < 4. The viewpoint is then saved, and
		// animation moves on only if no transition is already running.
		if ((timeSinceVpMove-dt)<4 && timeSinceVpMove>4) {
			saveVewpoint();
			hud.notifyUser();
			if (transViewpoint==null && animateViewpoint) stepViewpoint(+1);
		}
		
		// enqueue last drag event of MouseViewpoint, to avid a "stucking" VP
		if (mouseViewpoint.moving && lastDragEvent!=null && lastDragEvent.getID()==MouseEvent.MOUSE_DRAGGED) events.add(lastDragEvent);
		
		// set up viewport with screen aspect ratio
		GLUtil.aspect=(float)width/(float)height;
		GL11.glViewport(0,0,width,height);
		// Near and far clip planes are at 1 and 300.
		GLUtil.initFrustum(GLUtil.fov, 1, 300);	
		
		// clear out depth and color buffers
		Vector4f backgroundcolor = GLUtil.backgroundcolor;
		GL11.glClearColor(backgroundcolor.x,backgroundcolor.y,backgroundcolor.z,backgroundcolor.w);
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT); 
		
		// interactively move viewpoint
		mouseViewpoint.render(dt);
		if (transViewpoint!=null){
			transViewpoint.render(dt);
			if (transViewpoint.hasArrived()) {
				// On arrival the transition is dropped. While animating, the next history entry
				// follows at once.
				stopViewpoint();  
				if (animateViewpoint) stepViewpoint(+1);
			}
		}
		
		// User movement restarts the idle timer. It cancels a transition only if that transition
		// is interruptable.
		if (mouseViewpoint.moving) {
			timeSinceVpMove=0;
			// interrupt animated transitions on interactive movement
			if (transViewpoint!=null && transViewpoint.interruptable) stopViewpoint();
		}
		
		// configure implicit high-noon directional light
		GL11.glLight(GL11.GL_LIGHT0,GL11.GL_POSITION, 
				Buffers.wrap(100f,300f,300f,0)
				);
		
		root.render();
		hud.render();

		/*
		 * let the hoover know to which node he is pointing, and trigger an mouse move event
		 */
		hoovered = setHoovered;
		if (hoovered==null) {
			for (AWTEvent event : events) {
				if (event instanceof MouseEvent) {
					mouseViewpoint.handleEvent((MouseEvent) event);
				}
			}
		}
		else {
			HIDController.applyAll(hoovered);
		}
		events.clear();
	}


	/**
	 * Moves the viewpoint to the given viewpoint within the given time interval.
	 * @param endViewpoint the viewpoint to move to.
	 * @param deltaTime requested time to reach the viewpoint in seconds
	 * @param configInterruptable if true, activity on viewpoitn controll interrupts the transition.
	 */
	public void setViewpoint(Viewpoint endViewpoint, float deltaTime, boolean configInterruptable){
		// The running transition's state is taken over first, so the new transition starts from
		// there.
		stopViewpoint();
		transViewpoint=new TransitionViewpoint(mouseViewpoint,endViewpoint,deltaTime,configInterruptable);
	}
		
	/**
	 * Moves the viewpoint to the given position within the given time interval.
	 * @param target the position to move to.
	 * @param deltaTime requested time to reach the viewpoint in seconds
	 * @param configInterruptable if true, activity on viewpoitn controll interrupts the transition.
	 */
	public void setViewpoint(Vector3f target, float deltaTime, boolean configInterruptable){
		Viewpoint endViewpoint=new Viewpoint(target,0,0);
		// The target becomes a viewpoint at angle 0, placed 40 units further along z.
		endViewpoint.z+=40;
		setViewpoint(endViewpoint,deltaTime,configInterruptable);
	}
	
	/**
	 * Moves the view to look at the given point, keeping the eye in the looking direction of the current camera.
	 * @param target The point to look at
	 */
	public void setLookAt(Vector3f target){
		// retrieve magic values for current look direction
		Vector3f endPos = new Vector3f(mouseViewpoint);
		Vector3f diff = Vector3f.sub(endPos, target, null);
		// atan only covers half a turn, so PI is added when diff.z is negative to pick the
		// opposite half. A diff.z of 0 gives an infinite ratio, and atan turns that into ±PI/2.
		float angle = (float)Math.atan(diff.x/diff.z);
		if(diff.z < 0.0f) angle += Math.PI;
		endPos.y = target.y;
		
		// create the endViewpoint
		Viewpoint endViewpoint = new Viewpoint(endPos, angle, 0.0f);
		
		setViewpoint(endViewpoint, 1.0f, false);
	}
	
	/**
	 * Jumps one or more steps in the viewpoint history. 
	 * Used in conjunction with saveViewpoint() to implement viewpoint browsing.
	 * */	
	public void stepViewpoint(int vpStep){
		int size=history.size();
		if (size==0) return; // nothing to step to
		// Adding size keeps the sum non-negative before the modulo, so stepping wraps both ways. For
		// example, index 0, step -1 and size 3 give (0-1+3)%3 = 2, and the initial -1 with step +1
		// gives 0.
		viewpointIndex=(viewpointIndex+vpStep+size)%size; 	
		setViewpoint(history.get(viewpointIndex),.4f,true);
	}
	
	/**
	 * Saves the current viewpoint into the viewpoint history.
	 * Used in conjunction with stepViewpoint().
	 */
	public boolean saveVewpoint() {
		if (history.size()>0) {
			// Only the latest entry is compared, so equal viewpoints further back can still
			// repeat. false means nothing was added.
			if (mouseViewpoint.equals(history.get(history.size()-1))) return false;
		}
		// no duplicates
		history.add(mouseViewpoint.clone());
		return true;
	}
	
	/**
	 * Switches on or off animation through the viewpoint history elements
	 */
	public void animateViewpoint(boolean b) {
		// Turning animation on with an empty history switches it off instead.
		if (b && history.size()>0) {stepViewpoint(+1); animateViewpoint=true; }
		else { stopViewpoint(); animateViewpoint=false; }
	}
	

	/**
	 * Stops an active transition and sets the mouseViewport to the endpoit of the abandoned transition.
	 */
	public void stopViewpoint(){
		if (transViewpoint!=null){ 
			mouseViewpoint.set(transViewpoint);
			transViewpoint=null;
		}
	}
	
	/**
	 * Program entry point.
	 * @param arg parsed as preferences, if given
	 * @throws Exception
	 */
	public static void main(String[] arg) throws Exception{

		// parse preferences if any hint was given
		if (arg.length>0) Prefs.current.parse(arg);
		else Prefs.addShutdownHook();		
		System.out.println("vis/client revision "+Prefs.current.version);		
		
		// start our vis/server
		ServerManager srvmgr = new ServerManager();
		srvmgr.start();
	    
	    // start our auto update system
		new Updater().start();
	    
		// sound: without OpenAL we stay silent
		if (Prefs.current.sound) try {
			ALUtil.create();
		} catch (Exception e) { System.out.println("No sound: "+e); }

		// actual OpenGL window creation
		new VisClientWindow(new VisClientPanel(new VisClient()));
	}
}
