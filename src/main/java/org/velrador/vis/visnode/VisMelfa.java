package org.velrador.vis.visnode;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.elvator.gl.GLUtil;
import org.elvator.graph.Node;
import org.velrador.util.FileUtils;
import org.velrador.util.Sleeper;
import org.velrador.vis.VisEvent;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

import static java.lang.Double.isNaN;
import static java.lang.Math.*;
import static org.elvator.gl.GLPrimitives.*;
import static org.elvator.gl.GLUtil.*;
import static org.lwjgl.opengl.GL11.*;

/**
 * A 3d model of a Melfa industrial robot arm 
 * and Inverse Kinematics controller/program editor.
 *
 */
public class VisMelfa extends VisNode implements VisMenu.Listener {

	boolean online=false;

	class Limb extends VisNodeDraggable {
	
		float angle, targetAngle;
		/** min, max angles. */
		float amin,amax;
		float zoffset;
		Vector3f dimensions, axis;
		boolean limited;

		public Limb(Vector3f position, Vector3f dimensions, Vector3f axis, float amin, float amax, float angle) {
			super(new Node("Limb"), position);
			zoffset=dimensions.z/2;
			this.dimensions=dimensions;
			this.axis=axis;
			this.amin=amin;
			this.amax=amax;
			w=dimensions.x;
			h=dimensions.y;
			radius=dimensions.length();
			this.angle=angle;
			this.targetAngle=angle;
		}
		
		/** Limit angle to space beween amin..amax.
		 * Return true if the resulting angle is strictly inside the bounds; if angle is off bounds, angle 
		 * is clamped to amin or amax and false is returned.*/
		boolean setAngle(float a) {
			// wrap angle into a 360 degree range ending at amax
			float na = a % 360;
			if(na < 0)
				na +=360;
			// For the amax values used here, wrapping puts na in (amax-360, amax], so only values
			// below amin can remain out of range.
			if(na > amax)
				na -=360;
			if(na < amin || na > amax) {
				// ugly angle diff in 360 space!
				final float d1 = (na - amin) % 360;
				// Out-of-range angles snap to the nearer bound. For example, with amin 0 and amax
				// 90, a of 100 wraps to -260; d1 is -260 and d2 is 10, so the angle becomes 90.
				final float d2 = (na - amax + 360) % 360;

				if(abs(d1) < abs(d2))
					na = amin;
				else
					na = amax;
			}
			
			angle=na;
			// Also false when an angle lands exactly on a bound, not only when clamped.
			return na!=amax && na!=amin;
		}
		
		void transform() {
			super.transform();
			glRotatef(angle,axis.x,axis.y,axis.z);
		}
	
		boolean hit(Ray ray,Vector3f hit) {
			// Shifts the ray into the box-centred frame; this changes ray.start itself. The ray
			// hits when it passes within radius/2 of the box centre.
			ray.start.z-=zoffset;
			float depth=-Vector3f.dot(ray.dir,ray.start);
			Vector3f h=new Vector3f(ray.dir);
			h.scale(depth);
			Vector3f.add(ray.start,h,hit);
			return hit.length() < radius/2;
		}
	
		void renderSelf() {
			if(motionLeft > 0) {
				// The arm counts motionLeft down after its limbs are drawn, so m is what is left
				// after this frame.
				final float a=angle, m=Math.max(motionLeft - getRoot().client.dt, 0);
				// Blends toward targetAngle so the remaining gap shrinks by m/(m+dt). For example,
				// a gap of 10 with m .5 and dt .5 leaves 5, and the gap closes when m reaches 0.
				// The result is clamped to amin..amax without setAngle's wrapping.
				angle=Math.max(Math.min(
						(targetAngle - (targetAngle-a) / (m + getRoot().client.dt)) * m 
								+ targetAngle * (1-m), 
						amax), amin);
			}
			if(limited) {
				glColor3f(1,1,1);
				renderSphere(70);
			}
			glEnable(GL_LIGHTING);
			setShaded(1,.5f,.5f);
			if(isHoovered())
				setShaded(1,1,1);
			// translate by zoffset to center z on local origin 			
			glTranslatef(0,0,zoffset);
			renderBox(dimensions.x,dimensions.y,dimensions.z);
			glTranslatef(0,0,-zoffset);
			glDisable(GL_LIGHTING);
		}
	
		MouseEvent lastEvent;
	
		void handleEvent(VisEvent ev) {
			final MouseEvent e=ev.awtEvent;
			if(ev.getID()==MouseEvent.MOUSE_PRESSED)				
				super.handleEvent(ev);
			else if(isDragged() && ev.getID()==MouseEvent.MOUSE_DRAGGED) {
				final int dx=e.getX() - lastEvent.getX();
				final int dy=e.getY() - lastEvent.getY();
				setAngle(angle+dy+dx);
				// Manual joint moves re-seat the IK handle at the hand and overwrite the current
				// program step.
				ikHandle.reset();
				store();
			}
			// Kept on every event so drag deltas are measured from the previous event.
			lastEvent=e;
		}
	}
	
	class Hand extends Limb {

		public Hand(Vector3f position, Vector3f dimensions, Vector3f axis,
				float amin, float amax, float angle) {
			super(position, dimensions, axis, amin, amax, angle);
		}
		
		void renderSelf() {
			super.renderSelf();
			final float dt = getRoot().client.dt;
			
			// Move grip jaws depending on gripTarget.
			if(gripTarget && grip < 30)
				grip += dt * speed;
			else if(!gripTarget && grip > 5)
				grip -= dt * speed;
			
			// The tip point, 20 units past the hand end in VisMelfa coordinates, feeds the trace.
			final Vector3f tip = traverse(VisMelfa.this, new Vector3f(0,0,dimensions.z+20));
			tracer.add(tip);
			
			glTranslatef(-40,0,60);
			setShaded(.5f, .5f, .5f);
			renderBox(30,15,15);
			glTranslatef(40,0,-60);

			glTranslatef(0,0,dimensions.z+20);
			glEnable(GL_LIGHTING);
			setShaded(.5f, .7f, .9f);
			glTranslatef(0,-grip,0);
			renderBox(30,10,40);			
			// Moving by -grip and then +2*grip places the two jaws at ±grip.
			glTranslatef(0,grip*2,0);
			renderBox(30,10,40);
			glDisable(GL_LIGHTING);
			
		}
	
	}
	
	/** Draggable marker on the scene with a menu, to control each axis limb by inverse kinematics. */
	class Handle extends VisNodeTransformable {
		Vector3f offset;
		float angle, spin;
		int constraints=0;
		
		protected Handle() {
			super(null, new Vector3f(0,150,300));
			offset=new Vector3f(0,0,limbs[4].dimensions.z + 50);
			h=50;
			w=50;
			radius=w;
			menu.add(new BitMenu(2, new Vector3f(280,-320,0)) {

				void transform() {
					super.transform();
					glRotatef(45,0,0,1);
				}

				void bitsChanged(int bits) {
					constraints=bits;
				}

				int getBits() {
					return constraints;
				}
				
			});
		}
	
		void renderSelf() {
			// Scaled cross to visualize the handle.
			if(limbs[4].traverse(this, offset).length() > 1) {
				invertHandle();
				glColor3f(1,0,0);
			} else
				glColor3f(0,1,1);
			glTranslatef(0, 0, -w);
			renderBoxFrame(w,w,w);
			glTranslatef(0, 0, w);
			renderBoxFrame(w/3,w/3,w);
			glTranslatef(-h,0,-w);
			renderBoxFrame(w,w/3,w/3);
		}
	
		/** Reset handle angles & position from actual axes */
		void reset() {
			position=limbs[4].traverse(VisMelfa.this, offset);
			// Handle pitch is the sum of the three x-axis limbs.
			angle=limbs[1].angle + limbs[2].angle + limbs[3].angle;
			spin=limbs[4].angle;
		}
		
		void transform() {
			glTranslatef(position.x, position.y, position.z);
			glRotatef(limbs[0].angle,0,1,0);
			glRotatef(angle,1,0,0);
			glRotatef(spin,0,0,1);
		}
	
		void handleEvent(VisEvent ev) {
			final MouseEvent e=ev.awtEvent;
			if(isDragged() && ev.getID()==MouseEvent.MOUSE_DRAGGED 
					&& pressEvent.getButton() != MouseEvent.BUTTON1) {
				final int dx=e.getX() - lastEvent.getX();
				if(pressEvent.getButton() == MouseEvent.BUTTON3) {
					angle += dx/5.0f;
					// Java % keeps the dividend's sign, so the result stays in (-180, 540); for
					// example, 550 becomes 190.
					angle = ((angle - 180) % 360) + 180;
				} else if(pressEvent.getButton() == MouseEvent.BUTTON2) {
					spin += dx/2.0f;
					spin = ((spin - 180) % 360) + 180;
				}
				invertHandle();
				lastEvent=e;
			} else {				
				// Copied before super.handleEvent so bit 1 can restore the height afterwards.
				final Vector3f o = new Vector3f (position);

				// keep the hit point in the plane of the arm
				if((constraints & 2) > 0) {
					final Vector3f p = traverse(limbs[1], ev.hit);
					p.x = 0;
					ev.hit = limbs[1].traverse(this, p);
				}
				
				super.handleEvent(ev);

				// keep the height (y) unchanged
				if((constraints & 1) > 0)
					position.y = o.y;
				
			}
		}
		
		/** Ray-sphere intersection in local coordinates.
		 * If a drag is in progress, the hit point is moved along the ray
		 * by hitDepth, corrected by the current transform scale.
		 */
		boolean hit(Ray ray, Vector3f hit) {
			float depth=-Vector3f.dot(ray.dir,ray.start);
			Vector3f h=new Vector3f(ray.dir);
			h.scale(depth);
			Vector3f.add(ray.start,h,hit);
	
			boolean inside = hit.length() < radius;
			if(handle == null) return inside;

			// cut ray start relative to scale
			final Vector4f dx = Matrix4f.transform(currentTransform, new Vector4f(1,0,0,0), null);

			// Length of the local x axis under currentTransform, turning hitDepth into local
			// units.
			final float scale = dx.length();

			h=new Vector3f(ray.dir);
			h.scale(hitDepth / scale);
			Vector3f.add(ray.start,h,hit);

			return inside;
		} 
		
	}

	/** Controlling class for a Melfa Machine, executed in its own transmission thread.
	 * Push a list of Strings (E.g. in enqueue()) to the transmitter cmds list,
	 * then they get transmitted in a separate thread.
	 */
	class Machine extends Thread {

		SerialPort serialPort;
		List<String> cmds = new CopyOnWriteArrayList<String>();
		volatile boolean running=true, ready=false;
	
		public Machine() {
			setName("Melfa Command Transmitter");

			// The thread starts on construction, so each VisMelfa runs a transmitter even while
			// offline.
			start();
		}

		void initMachine() {
			try {
				CommPortIdentifier cp = CommPortIdentifier.getPortIdentifier("/dev/ttyS0");
				serialPort = (SerialPort) cp.open(this.getClass().getName(),2000);
				// 2400 baud, 8 data bits, 1 stop bit, no parity. On any failure serialPort stays
				// null and commands are only printed.
				serialPort.setSerialPortParams(2400, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
				serialPort.setRTS(false);
				serialPort.setDTR(false);
				
			} catch(Exception e) {
				System.out.println(e);
				serialPort=null;
			}
		}
	
		public void run() {

			initMachine();

			while(running) {
				
				// Only this thread removes, so get(0) and remove(0) act on the same entry while
				// the UI thread appends.
				if(cmds.size() > 0) {
					ready=false;
					final String s = cmds.get(0);
					cmds.remove(0);
					txMachine(s);
				}
				Sleeper.sleep(300);
				
				// wait for the machine to signal readiness
				while(running && serialPort != null && (! serialPort.isCTS() || ! serialPort.isDSR()))
					;
				ready=true;
			}
		}

		float normalizedTarget(Limb limb) {
			return (limb.targetAngle - limb.amin) / (limb.amax - limb.amin);
		}

		/**
		 * Linear map of the limb range onto machine units. For example, limbs[1] at -35 normalizes
		 * to .5 and maps to -2600 of 0..-5200. amax must differ from amin.
		 */
		float getAxisTarget(Limb limb, float amin, float amax) {
			return amin + normalizedTarget(limb) * (amax - amin);
		}

		void enqueue() {
			cmds.add("OD " + digitalOut);
			// GF0 is sent when gripTarget is true.
			cmds.add("GF" + (gripTarget ? "0" : "1"));
			
			// compute axis position values
			// the last two machine axes are combined from limbs 3 and 4
			final float axis3 = 2400 - 2400 * normalizedTarget(limbs[3]);
			// Machine axes 4 and 5 are the sum and difference of the limb 3 and limb 4 terms. For
			// example, both limbs at mid range give axis3 1200 and axis4base -600, so the last two
			// targets are 600 and -1800.
			final float axis4base = 1200 - 3600 * normalizedTarget(limbs[4]); 
			final int[] target = {
					(int)getAxisTarget(limbs[0], 0, -12000),
					(int)getAxisTarget(limbs[1], 0, -5200),
					(int)getAxisTarget(limbs[2], 3600, 0), 
					(int)(axis4base + axis3),
					(int)(axis4base - axis3),
					};
			String s = "PS 1";
			for(int j=0; j<5; j++)
				s += "," + target[j];
			// Command shape is "PS 1,t0,t1,t2,t3,t4,0".
			cmds.add(s+",0");

			// start the motor
			cmds.add("MO 1");
		}

		/** Transmit a command to the Melfa machine. */
		void txMachine(String s) {
			System.out.println("Transmitted: " + s);
			if(serialPort==null)return;
			try {
				final PrintStream out=new PrintStream(serialPort.getOutputStream());
				out.print(s+"\r");
			} catch(IOException e) {
				throw new RuntimeException(e);
			}
			
		}
		
		void close() {
			running=false;
			if(serialPort!=null)
				serialPort.close();
		}
	}

	Machine machine = new Machine();
	
	/** Current program step. */
	int step;

	/** Program: List of arrays of axis positions.
	 * The joints 0 to n-1 are followed by the grip gripTarget and digital outputs. */
	public List<float[]> program=new LinkedList<float[]>() {
		// Clearing also resets step and takes the arm offline; saved scripts start with clear().
		public void clear() {
			super.clear();
			step=0;
			online=false;
			updateMenu();
		}
	};

	Limb limbs[]=new Limb[5];
	Handle ikHandle;
	
	float TOLERANCE=1;
	
	/** Speed of the gripper jaws. */
	float speed=40;
	
	/** Simulated gripper aperture. */
	float grip;
	/** Target state of gripper. Implemented as on/off switch. */
	boolean gripTarget;

	/** Digital Outputs for switching lights, etc. */
	int digitalOut=0;

	/** Automatic looping playback? */
	boolean play=false;
	
	VisMenuCircular menu;
	
	/** Trace of the hand tip. */
	Tracer tracer;
	
	public VisMelfa(Node node, Vector3f position) {
		super(node, position);
		radius=Float.POSITIVE_INFINITY;
		// Starts with one zeroed step so store() has an entry at step 0.
		program.add(new float[7]);
		// Create arm parts.
				limbs[0]=new Limb(new Vector3f(0, 250, 0), new Vector3f(100, 150, 320), new Vector3f(0, 1, 0), -150, 150, -150) {
					// Narrows amax to 30 only while setting, so the base joint is kept within
					// -150..30. amax stays 150 for interpolation and for the machine mapping in
					// normalizedTarget.
					boolean setAngle(float a) {
						amax=30;
						boolean r=super.setAngle(a);
						amax=150;
						return r;
					}
				};
				limbs[0].zoffset=-90;
				limbs[1]=new Limb(new Vector3f(0,   0, 0), new Vector3f(70, 70, 220), new Vector3f(1,0,0), -100, 30, -99);
				limbs[2]=new Limb(new Vector3f(0,   0, 220), new Vector3f(60, 60, 160), new Vector3f(1,0,0), 0, 90, 89);
				limbs[3]=new Limb(new Vector3f(0,   0, 160), new Vector3f(50, 50, 70), new Vector3f(1,0,0), -90, 90, 89);
				limbs[4]=new Hand(new Vector3f(0,   0, 70), new Vector3f(60, 60, 110), new Vector3f(0, 0, 1), -90, 180, 89);
				// Each limb is a child of the previous one, so joint rotations compose down the
				// chain.
				for(int i=0;i<4;i++)
					limbs[i].add(limbs[i+1]);
				add(limbs[0]);
				
				store();
				buildMenu();

				// Created after the limbs, because Handle reads limbs[4].
				ikHandle=new Handle();
				
				tracer = new Tracer(.2f);
				
				add(tracer);
	}

	void transform() {
		super.transform();
		glScalef(.1f,.1f,.1f);
	}

	void store() {
		float[] f=program.get(step);
		for(int i=0;i<5;i++)
			f[i]=limbs[i].angle;
		f[5]=gripTarget?1:0;
		f[6]=digitalOut;
	}
	
	public void replay() {
		if(children.contains(ikHandle))
			remove(ikHandle);
		final float f[]=program.get(step);
		for(int i=0;i<5;i++)
			limbs[i].targetAngle=f[i];
		gripTarget=f[5]>0;
		digitalOut=(int)f[6];
		// Starts a one-second motion toward the targets. When online, the same pose is queued for
		// the machine.
		motionLeft=1;
		if(online)
			machine.enqueue();
	}

	public void recall() {
		final float f[]=program.get(step);
		for(int i=0;i<5;i++) {
			limbs[i].setAngle(f[i]);
			limbs[i].targetAngle=limbs[i].angle;
		}
		gripTarget=f[5]>0;
		digitalOut=(int)f[6];
		motionLeft=1;
	}
	
	/** Remaining motion time in seconds. */
	float motionLeft=1;
	
	void renderSelf() {

		motionLeft-=getRoot().client.dt;
		if(motionLeft <= 0)
			motionLeft=0;
		
		if(motionLeft == 0) {
			// Playback advances only after the motion ends and, when online, after the machine
			// reports ready. At the end it returns to step 0 and stops.
			if(play && (!online || machine.ready)) {
				step++;
				if(step >= program.size()) {
					step=0;
					play=false;
				}
				updateMenu();
				replay();
			}
		}

		// Set every frame because updateMenu resets this color.
		menu.items.get(0).color = online && ! machine.ready ? new Vector4f(1,0,0,1) : new Vector4f(1,1,1,.5f); 
		
		glPushMatrix();

		glEnable(GL_LIGHTING);
		setShaded(.2f,.2f,0);
		glTranslatef(0,50,0);
		renderBox(210,100,210);
		glTranslatef(0,90,0);
		renderBox(70,80,70);
		glDisable(GL_LIGHTING);
		glPopMatrix();
	}
	
	
	public void killSelf() {
		machine.close();
	}

	void buildMenu() {
		menu = new VisMenuCircular(700, this);
		menu.position.set(0,300,0);
		menu.add("0",0);
		menu.add(">",KeyEvent.VK_END);
		menu.add("+",KeyEvent.VK_INSERT);
		menu.add("GRIP",KeyEvent.VK_F11);
		menu.add("IK",0);
		menu.add("ONL",KeyEvent.VK_F12);
		menu.add("PLAY", 0);
		menu.add("SAVE", 0);
		menu.add("DEL",KeyEvent.VK_DELETE);
		menu.add("<",KeyEvent.VK_HOME);
		add(menu);

		updateMenu();
		
		// Digital I/O bit matrix.
		add(new BitMenu(4, new Vector3f(0, -50, 0)) {

			int getBits() {
				return digitalOut;
			}

			void bitsChanged(int bits) {
				digitalOut=bits;
			}
			
		});
	}

	public void updateMenu() {
		// Item indices follow the order in buildMenu.
		menu.items.get(0).text=(step+1) + "/" + program.size();
		menu.items.get(0).color=new Vector4f(1,1,1,.5f);
		menu.items.get(3).toggle(!gripTarget);
		menu.items.get(4).toggle(children.contains(ikHandle));
		menu.items.get(5).toggle(online);
		menu.items.get(6).toggle(play);
	}

	public void menuAction(String c) {

		if(c.equals("<")) {
			step--;
			if(step<0)step=0;
			replay();
		} else if(c.equals(">")) {
			step++;
			if(step>=program.size())step=program.size()-1;
			replay();
		} else if(c.equals("DEL")) {
			if(program.size()>1)
				program.remove(step);
			if(step>=program.size())step=program.size()-1;
			replay();
		} else if(c.equals("+")) {
			// Inserts the current pose before the current step; step then points at the previously
			// current entry.
			program.add(step,new float[7]);
			store();
			step++;
		} else if(c.contains("/")) {
			replay();
		} else if(c.equals("GRIP")) {
			gripTarget=!gripTarget;
			store();
		} else if(c.equals("IK")) {
			if(!children.contains(ikHandle)) {
				add(ikHandle);
				ikHandle.reset();
			} else
				remove(ikHandle);
		} else if(c.equals("ONL")) {
			online=!online;
		} else if(c.equals("PLAY")) {
			play=!play;
		} else if(c.equals("SAVE")) {
			save();
		}
		updateMenu();
	}

	/** Append one step to the program. */
	public void append(float ... values) {
		program.add(values);
	}
	
	/** Save current program to file. */
	void save() {
		String s="r=root.findNode(VisMelfa);\nr.program.clear();";
		for(float[] f : program){
			s+="r.append(";
			for(int i=0;i<f.length;i++)
				s+=f[i]+",";
			s=s.substring(0,s.length()-1)+");\n";
		}
		s+="r.recall();\nr.updateMenu();";
		try {
			// find first free file name based on "scripts/melfa.vs".
			final File f=FileUtils.getNextFreeFile("scripts/melfa.vs");
			final PrintStream ps=new PrintStream(f);
			ps.print(s);
			ps.close();
			System.out.println(f.getName() + " written.");
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/** Make limbs move towards ikHandle. */
	void invertHandle() {
		final Vector3f handlePosition = ikHandle.position; 
		final float z=angle(handlePosition.x,  handlePosition.z);

		// move handle to hand base
		final Vector3f hand=traverse(limbs[4], handlePosition);
		Vector3f.sub(hand, ikHandle.offset, hand);
		
		// move to the a23 axis (a2, a3 intersection)
		hand.z-=limbs[3].dimensions.z;
		final Vector3f a23=limbs[4].traverse(this, hand);
		float dx=a23.x, dz=a23.z;
		// horizontal distance from the base axis
		final double hor=sqrt(dx*dx+dz*dz);
		// vertical value relative to base of arm
		final double ver=a23.y - (limbs[0].position.y + limbs[1].position.y);
		
		final double l=sqrt(hor*hor + ver*ver);
		final double l1=limbs[1].dimensions.z;
		final double l2=limbs[2].dimensions.z;
		// Rejects targets nearer than the right-angle reach: with l1 220 and l2 160 that is
		// sqrt(74000), about 272. Targets beyond l1+l2 = 380 give NaN from acos and are dropped
		// below.
		if(l*l < l1*l1+l2*l2) {
			// target not reachable: mark the elbow limb.
			limbs[2].limited = true;
			return;
		}

		// Shoulder angle from the law of cosines on the l, l1, l2 triangle, offset by the
		// elevation of the wrist point.
		double a=-acos((l*l+l1*l1-l2*l2)/(2*l*l1))   +    -atan(ver/hor);
		// Elbow angle from the law of sines: sin(b) = sin(triangle angle at the shoulder) * l /
		// l2, where that angle is a minus the elevation term.
		double b=-asin(sin(a-(-atan(ver/hor)))/l2*l);
		
		if(isNaN(b) || isNaN(a))
			return;
		
		limbs[0].setAngle(z);
		limbs[1].setAngle((float)(a/PI*180));
		limbs[2].setAngle((float)(b/PI*180));
		// Limbs 1 to 3 all pitch about x, so limb 3 takes whatever pitch keeps their sum equal to
		// the handle angle.
		limbs[3].setAngle(ikHandle.angle - (limbs[1].angle + limbs[2].angle));
		limbs[4].setAngle(ikHandle.spin);
		
		// If all joints are within bounds, save our frame.
		boolean ok=true;
		for(Limb l0 : limbs) {
			l0.limited = l0.angle==l0.amin || l0.angle==l0.amax;
			ok &= !l0.limited;
		}
		// A pose touching any bound is discarded; recall() restores the stored step angles.
		if(ok)
			store();
		else
			recall();
	}

	/** Row of bits; when clicked, toggle the hit bit. */
	abstract class BitMenu extends VisNodeMousable {
		
		int nrBits;
		
		BitMenu(int nrBits, Vector3f position) {
			super(null, position);
			this.nrBits=nrBits;
			w=nrBits;
			h=1;
			radius=w*70;
		}
		
		void transform() {
			super.transform();
			GLUtil.billboardCylinder();
			glScalef(70,70,70);
		}

		void renderSelf() {
			glTranslatef(-w/2-.5f,0,0);
			for(int i=0;i<nrBits;i++) {
				glTranslatef(1,0,0);
				if(((getBits() >> i)&1) != 0)
					glColor3f(0,1,0);
				else
					glColor3f(.4f,0,0);
				renderSphere(.5f);
			}
		}

		void handleEvent(VisEvent ev) {
			if(ev.getID() == MouseEvent.MOUSE_CLICKED) {
				// Bit i is drawn at x = i - w/2 + .5, so adding w/2 and truncating gives its
				// index. For example, with 4 bits, x -1.2 gives bit 0.
				final int bit = (int) (ev.hit.x + w/2);
				bitsChanged(getBits() ^ (1<<bit));
				// Records the new bits in the current program step.
				store();
			}
		}

		abstract int getBits();
		
		abstract void bitsChanged(int bits);
		
	}
	
	static class Twitterer extends Thread {
		String message;
		
		public Twitterer(String message) {
			this.message=message;
			start();
		}
		
	    /** Executes a command with bash -ci */
	    public static String bash(String command){
	        return exec(new String[] {"bash","-ci",command});
	    }
	    
	    private static String exec(String[] command){
	        try{
	            Process p = Runtime.getRuntime().exec(command);
	            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
	            String line;
	            String erg = "";
	            boolean done = false;
	            while(!done){
	                line = br.readLine();
	                if(line == null)
	                    done = true;
	                else
	                    erg += line + "\n";
	            }
	            // Collects standard output until it closes; returns null on an IOException.
	            return erg;
	        } catch(IOException e){
	            e.printStackTrace();
	            return null;
	        }
	    }
	    
	    
		public void run() {
			// arguments are passed directly, so the message is not interpreted by a shell
		    exec(new String[] {"curl", "--basic", "--user",
		    		"USERNAME" +
		    		":" +
		    		"PASSWORD",
		    		"--data", "status=" + message,
		    		"http://twitter.com/statuses/update.xml"});
		}
	}
}
