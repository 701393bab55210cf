package org.velrador.vis.visnode;

import org.elvator.graph.Node;
import org.velrador.util.RS232Server;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector3f;

/** A balistic display answering KUKA axis requests over RS232. */

public class VisKUKA extends VisBalistic implements RS232Server.Handler {

	// calibration data

	//	<Platform heading='287894' scale='-148033.83228840606' />
	//	<Head elevation='39196' scale='-153922.72433774927' />
	double axisHeadingOffset  = 287894;
	double axisHeadingScale   = -148033.83228840606;
	double axisElevationOffset = 39196;
	double axisElevationScale = -153922.7243377492699;

	// these are maximal ends of the kuka axis (in axis units):
	//	<Platform min='128600' home='209616' max='343844' s7active='FALSE' motor='AX-18F' scale='-148033.83228840606' />
	//	<Head min='-1000' home='80000' max='175000' s7active='FALSE' motor='RX-28' scale='-153922.7243377492699' />
	long axisHeadingMin  = 128600;
	long axisHeadingMax  = 343844;
	long axisElevationMin = -1000;
	long axisElevationMax = 175000;
		
	VisKUKA(Node node, Vector3f position) {
		super(node, position);
		
		RS232Server.instance.addHandler(this);
	}
	
	
	@Override
	void transform() {
		super.transform();
		GL11.glRotatef(180,0,1,0);
	}
	
	@Override
	void renderSelf() {
		
		super.renderSelf();
	}


	/** Answer with current heading/elevation as axis target values */
	public void handleRS232(RS232Server rs, String str) {
		
		// Requests 1 and 2 are answered with the target axis values. Example: heading 0 maps to
		// axis 287894.
		if(str.matches("EXT\\?\\: (1|2)\\:.*")) {
			rs.print(	targetMessage(str, 
					(long)(heading*axisHeadingScale + axisHeadingOffset), 
					(long)(angle*axisElevationScale + axisElevationOffset)));
			
		// request 3: wait 5 seconds, then acknowledge
		} else if (str.matches("EXT\\?\\: 3\\:.*")) {
			
			// Blocks the calling RS232 handler thread for 5 seconds.
			try { Thread.sleep(5000); } catch (InterruptedException e) {e.printStackTrace();}
			
			rs.print("/000");

		} else
			rs.print("/000");
	}

	/** Clamps value beetween min and max */
	long clamp(long value, long min, long max) {
		
		if(value < min) value = min;
		if(value > max) value = max;
		return value;
	}
	
	/** Compose an answer with target pos for kuka */
	String targetMessage(String iststring, long heading, long elevation) {
		// The request needs at least 9 ':'-separated fields. Fields 2 and 4 are replaced and the
		// rest are copied.
		String[] str = iststring.split(":");
		
		// Keeps the targets inside the axis limits, whatever the heading or elevation.
		heading = clamp(heading, axisHeadingMin, axisHeadingMax);
		elevation = clamp(elevation, axisElevationMin, axisElevationMax);

		// %8d right-aligns each axis value in 8 characters.
		return String.format("EXT!:%s:%8d:%s:%8d:%s:%s:%s:%s/", str[1], heading, str[3], elevation, str[5], str[6], str[7], str[8]);
	}
	
	
	/** Draws kuka working area lanes */
	@Override
	float drawRanges() {

		GL11.glColor4f(1,1,1,0.6f);
		// This inverts the axis mapping into radians. Because the scale is negative, headingMax is
		// about -0.378 and headingMin about 1.076, so the loops run from headingMax up to
		// headingMin.
		double headingMin = (axisHeadingMin - axisHeadingOffset ) /  axisHeadingScale;
		double headingMax = (axisHeadingMax - axisHeadingOffset ) /  axisHeadingScale;
		
		float r = (float)wurfweite(bestAngle(y0));
		// Draws arcs every 3 units out to the reach r.
		for(float distance = r; distance > 0; distance -= 3) {
			
			GL11.glBegin(GL11.GL_LINE_STRIP);
			
		
			for(double heading = headingMax; heading < headingMin; heading += 0.1f)				
				GL11.glVertex3f((float)Math.cos(heading) * distance, -y0, (float)Math.sin(heading) * distance);
			
			GL11.glEnd();
		}
		
		// Draws spokes every 0.1 rad from the centre to the reach r.
		GL11.glBegin(GL11.GL_LINES);
			for(double heading = headingMax; heading < headingMin; heading += 0.1f) {
				GL11.glVertex3f((float)Math.cos(heading) * r, -y0, (float)Math.sin(heading) * r);
				GL11.glVertex3f(0,-y0,0);
			}
		GL11.glEnd();
		
		return r;
	}
}
