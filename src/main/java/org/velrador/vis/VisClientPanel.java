/*
 * Runs VisClient inside an LWJGL canvas. initGL calls client.init(). Each paintGL first brings the
 * UDP and RS232 listeners in line with the prefs, then has the client render, swaps buffers and
 * clears hasToRender. A daemon thread started by the constructor loops update(), which waits until
 * hasToRender is false, sets it again and calls repaint(), so a new frame is only requested once
 * the last one has been painted. Mouse events are forwarded to the client's queue, and key
 * releases are handled by Keys.
 */
package org.velrador.vis;

import java.awt.AWTEvent;
import java.awt.dnd.DropTarget;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import org.velrador.ui.PrefsDialog;
import org.velrador.util.ImageLoader;
import org.velrador.util.RS232Listener;
import org.velrador.util.ScriptShell;
import org.velrador.util.Sleeper;
import org.velrador.vis.visnode.Screenshooter;
import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.AWTGLCanvas;
import org.lwjgl.util.vector.Vector3f;

/**
 * Provides an OpenGL canvas drawn by VisClient.
 *
 */
@SuppressWarnings("serial")
public class VisClientPanel extends AWTGLCanvas {
  VisClient client;
  Allesfresser allesfresser;
  VisUdpListener udplistener; // listens to data if Prefs.current.udp
  RS232Listener rs232listener;
  ScriptRouter keyrouter;

  class Keys extends KeyAdapter{
	public void keyReleased(KeyEvent e){
	  int key=e.getKeyCode();
	  if (e.isControlDown()) {
		// Ctrl key releases go to the script router first, by key text, and if it returns true the
		// built-in shortcuts below are skipped, so a script binding can take over a combination
		// such as Ctrl+W.
		if (keyrouter.dispatch(KeyEvent.getKeyText(key), null)) {
		  return; // consumed
		}

		switch(key){
		  case KeyEvent.VK_H:
			Prefs.current.hud=!Prefs.current.hud;
			break;                        // toggle HUD

		  case KeyEvent.VK_P:
			new PrefsDialog();
			break;

		  case KeyEvent.VK_S:
			new Saver(client.root).save(client.root);
			break;                      // save tree to file

		  case KeyEvent.VK_T:
			ScriptShell shell = new ScriptShell();
			shell.frame.setIconImage(ImageLoader.getRessourceImage("icons/vis.png"));
			VisClientScriptHelper.install(shell, client);
			break;

		  case KeyEvent.VK_M:
			Prefs.current.map=!Prefs.current.map;
			break;  // show map

		  case KeyEvent.VK_W:
			client.reset();
			break;                       // reset scene

		  case KeyEvent.VK_V:
			allesfresser.frissClipboard();
			break;

		  case KeyEvent.VK_F10:
			client.root.add(new Screenshooter());
			break;                       // user screenshot
		}
	  } else {
		switch(key){
		  case KeyEvent.VK_F1:
			VisClientScriptHelper.getScripter(client).source("scripts/help.vs");
			break;

		  case KeyEvent.VK_BACK_SPACE:
			client.stepViewpoint(-1);
			break;

		  case KeyEvent.VK_SHIFT:
			// Flies over 1 second to the position found by traversing lastVisNode from the root,
			// and user movement cannot interrupt the flight.
			if(client.root.lastVisNode!=null) client.setViewpoint(client.root.lastVisNode.traverse(client.root,new Vector3f()),1,false);
			break;

		  case KeyEvent.VK_DELETE:
			if(client.hoovered!=null)
			  client.hoovered.kill();
			break;                         // delete
		}
	  }
	}
  }

  KeyAdapter keys=new Keys();

  public VisClientPanel(VisClient c) throws LWJGLException{
	client=c;
	// This must come before initGL, because client.reset() removes and adds key listeners on
	// client.panel.
	client.panel=this;

	// add control shortcuts
	keyrouter = new ScriptRouter(client);
	allesfresser = new Allesfresser(client);
	addKeyListener(keys);
	setDropTarget(new DropTarget(this, allesfresser));

	// deliver events faster to our client
	enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

	// start our update thread
	Thread updateThread=new Thread("Update Loop") {
	  public void run(){
		while(true) update();
	  }
	};

	// As a daemon, the endless update loop does not keep the JVM alive after the window closes.
	updateThread.setDaemon(true);
	updateThread.start();
  }

  /**
   * Passes events to our client.
   */
  public void processEvent(AWTEvent e){
	// Calling super first dispatches to AWT listeners such as Keys before the event is queued for
	// the client.
	super.processEvent(e);
	client.processEvent(e);
  }

  /**
   * Saves CPU while idle by restricting maximum frame rate.
   */
  public void update(){
	// Polls every 2 ms until paintGL clears the flag, so the frame rate is bounded by how fast
	// frames finish rendering.
	while(hasToRender){
	  Sleeper.sleep(2);
	}
	hasToRender=true;
	repaint();
  }

  /**
   * This is volatile because the paint thread writes it and the update thread reads it.
   */
  volatile boolean hasToRender=true;

  protected void initGL(){
	client.init();
  }

  protected void paintGL(){
	updateServices();

	client.paintGL(getWidth(),getHeight());
	try{
	  swapBuffers();
	} catch(LWJGLException e){
	  throw new RuntimeException(e);
	}

	hasToRender=false;
  }

  /**
   * Runs every frame, so toggling udp or rs232 in the prefs opens or closes that listener on the
   * next frame.
   */
  void updateServices(){
	// update UDP listener
	if(Prefs.current.udp&&udplistener==null) udplistener=new VisUdpListener(client);
	else if(!Prefs.current.udp&&udplistener!=null){
	  udplistener.close();
	  udplistener=null;
	}

	// update RS232 listener
	if(Prefs.current.rs232&&rs232listener==null) rs232listener=new RS232Listener(keyrouter);
	else if(!Prefs.current.rs232&&rs232listener!=null){
	  rs232listener.close();
	  rs232listener=null;
	}
  }
}
