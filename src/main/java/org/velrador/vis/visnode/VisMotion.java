/*
 * Plays back a recorded stream of timed x/y samples as a tilting square and a moving sphere, and
 * sends a MIDI note derived from the viewpoint on each frame. The constructor loads the recording,
 * opens a serial port if one is present and picks a MIDI output. After that, renderSelf does all
 * the work per frame. It feeds the current sample into a ShipController acting on the root's mouse
 * viewpoint, smooths and extrapolates the angles for drawing, and advances through the events by
 * wall-clock time. When it reaches the last event, it wraps around to the first.
 */
package org.velrador.vis.visnode;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

import org.elvator.gl.GLPrimitives;
import org.elvator.gl.GLTextOverlay;
import org.elvator.graph.Node;
import org.velrador.nubsi.ShipController;
import org.velrador.vis.MouseViewpoint;
import org.velrador.vis.VisClient;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;

public class VisMotion extends VisNode 
{

	int dl = 0;

	boolean isevent=false;
	boolean isdescription=false;
	long lastupdate;
	int eventcount=0;

	/**
	 * Playback cursor over events; renderSelf replaces it with a fresh iterator once the end is
	 * reached.
	 */
	Iterator<eventtype> iter;

	/**
	 * Wall-clock millis when playback began; reset on every wrap-around so relatime counts from
	 * zero again.
	 */
	long starttime;
	/**
	 * Absolute millis of the file's header line; every event time is stored relative to it.
	 */
	long stime;

	/**
	 * Stays null when loading throws, which is what the guard at the top of renderSelf checks.
	 */
	eventtype current;
	
	VisKeyword marker;
	VisClient client;
	
	long nextUpdate;
	long relatime;

	Matrix4f transform=new Matrix4f();
	VisKeyword label;
	
	/**
	 * Smoothed angles carried across frames; the last* pair holds the previous frame's smoothed
	 * result.
	 */
	float lastxval;
	float lastyval;	
	float xval;
	float yval;	
	
	/**
	 * Last MIDI-range values accepted, only updated for values from 2 to 127.
	 */
	int lastintxval;
	int lastintyval;
	
	/**
	 * Assigned only when the opened port turns out to be a SerialPort.
	 */
	OutputStream serout;
	

	/**
	 * One sample: time relative to the recording start, plus x and y; compareTo orders by time via
	 * the sign of the difference, e.g. 1500 against 900 gives 1.
	 */
	public class eventtype implements Comparable
	{
		Long relaTIME;

		float lastxval;
		float lastyval;
		float xval;
		float yval;
		
		public eventtype(){};

		public eventtype(Long tim, float x, float y) 
		{
			relaTIME=tim;
			xval=x;
			yval=y;
		}

		public int compareTo(Object r) 
		{
			return (int) Math.signum( relaTIME-((eventtype)r).relaTIME );
		}

	}

	ArrayList<eventtype> events = new ArrayList<eventtype>();

	MidiDevice Mout=null;

	Receiver rcvr=null;

	public VisMotion(Node node, Vector3f pos) 
	{
		// The given pos is not used; the node sits at its parent's origin.
		super(node, new Vector3f(0,0,0));

		// Bounding radius used by the frustum test in VisNode.render.
		radius = 2000;
		
		try {
			// An empty node text selects the default recording file.
			if(node.text.equals("")) 
			{
				load("misc/untergang.pos");
			} else 
			{
				load(node.text);
			}
			
			starttime=System.currentTimeMillis();

		} catch (IOException e) {

			e.printStackTrace();
		}

		@SuppressWarnings("unchecked")
		Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();

		System.out.println("available serial devices: ");
		while (portList.hasMoreElements()) 
		{
			CommPortIdentifier portId = portList.nextElement();
			System.out.println(portId.getName());
		}

		try {
			CommPortIdentifier portId =	CommPortIdentifier.getPortIdentifier("/dev/ttyUSB0");

			if (portId.isCurrentlyOwned()) 
			{
				System.out.println("Error: Port is currently in use");
			} else 
			{
				// Opens with this class name as owner and a 2000 ms timeout.
				CommPort commPort = portId.open(this.getClass().getName(),2000);

				if (commPort instanceof SerialPort) 
				{
					SerialPort serialPort = (SerialPort) commPort;
					// 115200 baud, 8 data bits, 1 stop bit, no parity.
					serialPort.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);

					serout = serialPort.getOutputStream();
					serout.write( 0 );
					serout.write( 50 );
					serout.write( 1 );
					serout.write( 42 );
			
					
				} else 
				{
					System.out.println("Error: Only serial ports are handled by this example.");
				}
			}
		} catch (NoSuchPortException e) {
			System.out.println("serial port /dev/ttyUSB0 not found");
		} catch (PortInUseException e) {

			e.printStackTrace();
		} catch (UnsupportedCommOperationException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		// Probes devices in MidiSystem order and stops at the first one that opens and yields a
		// receiver. Each probed device is closed again, so the chosen one is reopened below.
		MidiDevice.Info[] MIDIdevices = MidiSystem.getMidiDeviceInfo();

		int DeviceID=-1;
		
		System.out.println("Vorhandene MIDI Devices: ");
		for (int i = 0; i < MIDIdevices.length; i++) {
			System.out.println( i + ": " + MIDIdevices[i].getName() + " : " + MIDIdevices[i].getDescription() );
			try {
				Mout = MidiSystem.getMidiDevice( MIDIdevices[i] );  //get this MIDI device
				if (! Mout.isOpen()) {  //checks if it's open already
					Mout.open();
				}

				try {
				rcvr = Mout.getReceiver(); //get a receiver to send data
				if ( rcvr != null ) { 
					DeviceID=i;
				} 
				} catch (MidiUnavailableException e) {
				}

				
			} catch (MidiUnavailableException e) {
				System.out.println("MIDI Device " + MIDIdevices[i].getName() +	" is not available");
			}
			if (Mout != null && Mout.isOpen()) {
				Mout.close();
			}
			
			if(DeviceID != -1 ) break;
		}

		if(DeviceID != -1) 
		{
			System.out.println("trying device " + DeviceID + ": " + MIDIdevices[DeviceID].getName() );
			
			try {
				Mout = MidiSystem.getMidiDevice( MIDIdevices[DeviceID] );  //get the chosen MIDI device
				if  ( ! Mout.isOpen() ) {  //checks if it's open already
					Mout.open();
				}
			} catch (MidiUnavailableException e) 
			{

				e.printStackTrace();
			}

			ShortMessage mm = new ShortMessage();

			try {
				// Note-on, channel 0, note 60, velocity 93; a timestamp of -1 means no timestamp.
				mm.setMessage(ShortMessage.NOTE_ON, 0, 60, 93);
				long timeStamp = -1;
				
				try {
					rcvr = Mout.getReceiver();
					System.out.println("using MIDI device " + DeviceID + ": " + MIDIdevices[DeviceID].getName() );
				} catch (MidiUnavailableException e) 
				{
					System.out.println("Fehler beim Holen des Receivers!");
				}
				
				if(rcvr != null) rcvr.send(mm, timeStamp);
				
			} catch (InvalidMidiDataException e) 
			{
				System.out.println("Fehler bei Meldung!");
			}

		}

	}


	/**
	 * Expects a header line and then tab-separated lines of time, x and y, with time written as
	 * seconds.fraction. The fraction is parsed as whole millis, e.g. "12.345" gives 12345.
	 * Unparsable lines are skipped silently, and gaps over 10 s are only reported.
	 */
	void load(String filename) throws IOException
	{
		BufferedReader in = new BufferedReader( new InputStreamReader( new FileInputStream(new File( filename )), Charset.forName("UTF-8")));
		SimpleDateFormat formatter; 
		formatter = new SimpleDateFormat("yyyy-MM-dd':'HHmmss");

		System.out.println("parsing " + filename + ",\n NOW is " + System.currentTimeMillis() );


		String s;
		
		String[] sp = in.readLine().split("\\t");
		String[] zeit = sp[0].split("\\.");

		stime = Long.parseLong(zeit[0])*1000;		
		stime += Integer.parseInt(zeit[1]);

		System.out.println("recording start: " + formatter.format( stime ) );

		
		long count=0;
		long lasttime=0;

		while ( (s = in.readLine() ) != null)			
		{
			sp = s.split("\\t");  // sp ist nun ein Array, in welches der gesplittete String als Worte eingetragen wird

			zeit = sp[0].split("\\.");

			try {
				long time = Long.parseLong(zeit[0])*1000 + Integer.parseInt(zeit[1]) - stime;
				
				if( Math.abs(time-lasttime) > 10000 )
				{
					System.out.println("break: " +  Math.abs(time-lasttime) );
					
				}
	
				events.add( new eventtype( time, Float.parseFloat(sp[1]), Float.parseFloat(sp[2]) ) );

				count ++;
				lasttime=time;
			} catch (NumberFormatException e) {
			} catch (Exception e) {
			}
			
		}

		in.close();
		System.out.println(count + " events added");

		iter = events.iterator();

		// With no parsed events, iter.next() throws NoSuchElementException, which the
		// constructor's IOException handler does not catch.
		current=iter.next();

		nextUpdate = -100000 ;
		// relatime in System.currentTimeMillis Millisekunden
		relatime=System.currentTimeMillis() - starttime;


	}


	public void apply(float[] vector, MouseViewpoint vp)
	{

	}

	/**
	 * Writes the low 8 bits of data and returns true even when the write fails.
	 */
	public boolean sendvalue( int data) 
	{
		try {
			serout.write( data );
		} catch (IOException e) {
			
			e.printStackTrace();
		}

		return true;

	}


	void renderSelf() 
	{
		// without a recording there is nothing to play
		if(current == null)
			return;

		// dl becomes 1 after the first frame, so this block runs once.
		if(dl == 0)
		{
			VisBall b= new VisBall(null,new Vector3f(0,0,0));
			b.position=new Vector3f(1,1,1);

			dl = 1;
		}

		relatime=System.currentTimeMillis()-starttime;
		ShortMessage mm = new ShortMessage();
		
		SimpleDateFormat formatter; 
		formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		
		// Requires this node to be attached under a VisRoot.
		MouseViewpoint vp =  getRoot().client.mouseViewpoint;
		
		float[] vector=new float[3];						

		vector[0]=current.xval;
		vector[1]=current.yval;
		vector[2]=0;

		// A ShipController built with 0.3 applies the sample to the root's mouse viewpoint; droll
		// and delevation are read from that viewpoint below.
		new ShipController(0.3f).apply(vector,vp);
					
		lastxval=xval;
		lastyval=yval;
		
		// Scales a sample to degrees for glRotatef, e.g. 1.0 becomes -45.
		xval= -45*current.xval;
		yval= -45*current.yval;
				
		// x, y keep the unsmoothed angles
		float f,x,y;
		x=xval;
		y=yval;
		f=0.005f;

		// smooth towards the new values, then extrapolate one step
		xval=f*xval+(1-f)*lastxval;
		yval=f*yval+(1-f)*lastyval;

		// Linear extrapolation one frame ahead. With last 0 and new -45: xval = 0.005*-45 =
		// -0.225, and px = -0.45.
		float px=2*xval-lastxval;
		float py=2*yval-lastyval;

		// A droll of 0 maps to 50, and 0.1 maps to 40, after rounding.
		int intxval=Math.round( 50f+vp.droll*(-100));
		int intyval=Math.round( 42f+vp.delevation*(-100) );
		
		// Remembers the value only when it changed and lies strictly between 1 and 128.
		if( lastintxval != intxval && intxval<128 && intxval>1 )
		{
			if( Math.abs( lastintxval-intxval )<3 )
			{
			}
			else
			{
			}
			
			lastintxval=intxval;
			
		}


		if( lastintyval != intyval && intyval<128 && intyval>1 )
		{
			if( Math.abs( lastintyval-intyval )<3 )
			{
			}
			else
			{
			}

			lastintyval=intyval;
		}

		try {
			// Sent every frame regardless of the range check above; values outside 0 to 127 make
			// setMessage throw, which is caught and printed.
			mm.setMessage(ShortMessage.NOTE_ON, 0, intxval, 93);
			long timeStamp = -1;
			if(rcvr != null) rcvr.send(mm, timeStamp);
		} catch (InvalidMidiDataException e) 
		{
			System.out.println("Fehler bei Meldung!");
		}
		
		
		// The sphere is drawn in its own push/pop at ten times the extrapolated offset, so the
		// rotations below do not move it.
		GL11.glPushMatrix();
		GL11.glTranslatef( 10*px,  10*py , 0 );
		
				GL11.glColor3f(1, 1, 1);
				GLPrimitives.renderSphere(2.0f);
		GL11.glPopMatrix();		


		// The rotations are not popped here; VisNode.render pops after renderSelf, and children
		// were drawn before, so only the square is affected.
		GL11.glRotatef(y, 1, 0, 0);
		GL11.glRotatef(x, 0, 0, 1);
		
		GL11.glColor3f( 1, 0.7f, 0.1f );
		// Outlines a 100 by 100 square in the x-z plane.
		GL11.glBegin(GL11.GL_LINE_STRIP);
		GL11.glVertex3f(-50, 0,-50);
		GL11.glVertex3f(-50, 0, 50);
		GL11.glVertex3f( 50, 0, 50);
		GL11.glVertex3f( 50, 0,-50);
		GL11.glVertex3f(-50, 0,-50);
		GL11.glEnd();

	
		// Advances at most one event per frame, so playback falls behind when events come faster
		// than frames.
		if(current.relaTIME < relatime ) 
		{
			if( iter.hasNext() ) 
			{
				current=iter.next();
			} 
			else 
			{
				// Wraps to the first event and restarts the clock so relative times line up again.
				iter = events.iterator();
				current=iter.next();
				System.out.println("restarting");
				starttime=System.currentTimeMillis();

			}
		

			// Prints the new event's absolute time, relaTIME plus stime.
			GLTextOverlay.print("t: "+formatter.format( current.relaTIME + stime ) );
		}
	
	}

}
