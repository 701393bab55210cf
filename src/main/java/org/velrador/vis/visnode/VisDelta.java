/*
 * Animates a three-arm parallel robot. Each frame moves a target point along z, solves inverse
 * kinematics for the three arm angles, and draws the target, a base box and three arm lines turned
 * by those angles. delta_calcAngleYZ solves one arm in its own YZ plane, and delta_calcInverse
 * runs it three times with the coordinates rotated by 0, +120 and -120 degrees. delta_calcForward
 * solves the reverse problem by intersecting three spheres. The solvers write their results
 * through FloatRef holders and return 0 on success or -1 when the point is out of reach.
 */
package org.velrador.vis.visnode;

import static org.elvator.gl.GLPrimitives.*;
import static org.lwjgl.opengl.GL11.*;

import org.elvator.graph.Node;
import org.lwjgl.util.vector.Vector3f;

public class VisDelta extends VisNode {
	/**
	 * Mutable float holder, so the solvers can hand back values beside an int status.
	 */
	class FloatRef { float value; };
	 
	 /**
	  * Target z for the solver. It starts at -1 and only falls, so it never reaches 0, which
	  * delta_calcAngleYZ divides by.
	  */
	 float offset = -1;
	 float platformSide = 115;
	 float baseSide = 457.3f;
	 float upperArmLength = 232;
	 float lowerArmLength = 112;
	 float sqrt3 = (float) Math.sqrt(3.0);
	 float pi = (float) Math.PI;

	 float sin120=sqrt3/2.0f;
	 float cos120=-0.5f;        
	 float tan60=sqrt3;
	 float sin30=0.5f;
	 float tan30=1f/sqrt3;


	 /*!
	 	Inverse kinematics
	 	Helper functions, calculates angle theta1 (for YZ-pane)
	 */
	int delta_calcAngleYZ( float x0, float y0, float z0, FloatRef theta ) {
	    // With baseSide 457.3 this is about -132.0, the arm pivot on the base edge.
	    float y1 = -0.5f * 0.57735f * baseSide; // f/2 * tg 30
	    y0 -= 0.5 * 0.57735    * platformSide;    // shift center to edge
	    // z = a + b*y
	    float a = (x0*x0 + y0*y0 + z0*z0 +lowerArmLength*lowerArmLength - upperArmLength*upperArmLength - y1*y1)/(2*z0);
	    float b = (y1-y0)/z0;
	    // discriminant
	    float d = -(a+b*y1)*(a+b*y1)+lowerArmLength*(b*b*lowerArmLength+lowerArmLength);
	    if (d < 0) return -1; // non-existing point
	    float yj = (float) ((y1 - a*b - Math.sqrt(d))/(b*b + 1)); // choosing outer point
	    float zj = a + b*yj;
	    // The angle is in degrees. 180 is added when the joint lies beyond the pivot in y, because
	    // atan alone covers only half a turn.
	    theta.value = (float) (180.0*Math.atan(-zj/(y1 - yj))/pi + (yj>y1?180.0:0.0));
	    return 0;
	}

	/*!
	 	Inverse kinematics: (x0, y0, z0) -> (theta1, theta2, theta3)
	 */
	 int delta_calcInverse( float x0, float y0, float z0, FloatRef theta1, FloatRef theta2, FloatRef theta3 ) {
	    // The outputs are zeroed first. An unreachable arm stops the chain, so any later angles
	    // stay 0 and -1 is returned.
	    theta1.value = theta2.value = theta3.value = 0;
	    int status = delta_calcAngleYZ(x0, y0, z0, theta1);
	    if (status == 0) status = delta_calcAngleYZ(x0*cos120 + y0*sin120, y0*cos120-x0*sin120, z0, theta2);  // rotate coords to +120 deg
	    if (status == 0) status = delta_calcAngleYZ(x0*cos120 - y0*sin120, y0*cos120+x0*sin120, z0, theta3);  // rotate coords to -120 deg
	    return status;
	}
	    
	/*
	 * Forward kinematics: (theta1, theta2, theta3) -> (x0, y0, z0)
	 */
	    
	int delta_calcForward(float theta1, float theta2, float theta3,
			FloatRef x0, FloatRef y0, FloatRef z0) {
	    // t is the gap between the base and platform edge centres: (457.3-115)*tan30/2 ≈ 98.8.
	    float t = (baseSide-platformSide)*tan30/2;
	    float dtr = pi/(float)180.0;

	    float theta1r = dtr*theta1;
	    float theta2r = dtr*theta2;
	    float theta3r = dtr*theta3;

	    // These are the elbow positions: arm 1 on -y and arms 2 and 3 at ±60 degrees from +y. The
	    // effector is where three spheres of radius upperArmLength around these points meet.
	    float y1 = (float) (-(t + lowerArmLength*Math.cos(theta1r)));
	    float z1 = (float) (-lowerArmLength*Math.sin(theta1r));

	    float y2 = (float)((t + lowerArmLength*Math.cos(theta2r))*sin30);
	    float x2 = y2*tan60;
	    float z2 = (float)(-lowerArmLength*Math.sin(theta2r));

	    float y3 = (float)((t + lowerArmLength*Math.cos(theta3r))*sin30);
	    float x3 = -y3*tan60;
	    float z3 = (float)(-lowerArmLength*Math.sin(theta3r));

	    // dnm is 0 when the elbows are collinear in x-y, which makes the divisions below infinite
	    // or NaN.
	    float dnm = (y2-y1)*x3-(y3-y1)*x2;

	    float w1 = y1*y1 + z1*z1;
	    float w2 = x2*x2 + y2*y2 + z2*z2;
	    float w3 = x3*x3 + y3*y3 + z3*z3;
	    
	    // x = (a1*z + b1)/dnm
	    float a1 = (z2-z1)*(y3-y1)-(z3-z1)*(y2-y1);
	    float b1 = -((w2-w1)*(y3-y1)-(w3-w1)*(y2-y1))/2.0f;

	    // y = (a2*z + b2)/dnm;
	    float a2 = -(z2-z1)*x3+(z3-z1)*x2;
	    float b2 = ((w2-w1)*x3 - (w3-w1)*x2)/2.0f;

	    // a*z^2 + b*z + c = 0
	    float a = a1*a1 + a2*a2 + dnm*dnm;
	    float b = 2*(a1*b1 + a2*(b2 - y1*dnm) - z1*dnm*dnm);
	    float c = (b2-y1*dnm)*(b2-y1*dnm) + b1*b1 + dnm*dnm*(z1*z1 - upperArmLength*upperArmLength);

	    // discriminant
	    float d = b*b - (float)4.0*a*c;
	    if (d < 0) return -1; // non-existing point

	    // a is a sum of squares, so when it is positive this root is the lower of the two z
	    // solutions.
	    z0.value = (float) (-(float)0.5*(b+Math.sqrt(d))/a);
	    x0.value = (a1*z0.value + b1)/dnm;
	    y0.value = (a2*z0.value + b2)/dnm;
	    return 0;
	}
	
	Tracer tracer;

	public VisDelta(Node n, Vector3f p) {
		super(n, p);
		radius = 10000;
		tracer = new Tracer(0.8f);
	}
	
	FloatRef theta1 = new FloatRef();
	FloatRef theta2 = new FloatRef();
	FloatRef theta3 = new FloatRef();
	Vector3f target = new Vector3f();
	
	void renderSelf() {
		// offset falls 5 units per second of frame time, for example 0.08 per frame at dt = 0.016.
		float dt = getRoot().client.dt;
		
		offset -= dt * 5;
		
		// The target is drawn with solver z mapped to y with its sign flipped, so the falling
		// offset shows as a rising point.
		target.set(0, -offset, 0);
		int err = delta_calcInverse(0,0,offset, theta1, theta2, theta3);

		System.out.println( ""+theta1.value+":"+theta2.value+":"+theta3.value );
		if(!parent.children.contains(tracer))
			parent.add(tracer);
		tracer.density = 1;
		tracer.add(target);
		
		glTranslatef(target.x, target.y, target.z);
		glColor4f(1f, 1f, 1f, 1f);
		renderBoxFrame(1f, 1f, 1f);
		glTranslatef(-target.x, -target.y, -target.z);
		glColor3f(1f, 0f, 0f);

		
		glDisable(GL_TEXTURE_2D);
		glColor4f(1f, 0.2f, 0f, 0.8f);
		renderBox(1f, 1f, 1f);
		// The frame is white when all three angles were solved and red when the point is out of
		// reach.
		if(err == 0)
			glColor4f(1f, 1f, 1f, 1f);
		else
			glColor4f(1f, 0f, 0f, 1f);
		renderBoxFrame(1f, 1f, 1f);
		
		// Each arm is a line of lowerArmLength turned about z by its angle. The 120-degree turns
		// about y accumulate, placing arm 2 at 120 and arm 3 at 240 degrees.
		glRotatef(theta1.value, 0, 0, 1);
		renderLine(new Vector3f(0,0,0), new Vector3f(lowerArmLength,0,0));
		glRotatef(-theta1.value, 0, 0, 1);
		
		glRotatef(120, 0, 1, 0);
		glRotatef(theta2.value, 0, 0, 1);
		renderLine(new Vector3f(0,0,0), new Vector3f(lowerArmLength,0,0));
		glRotatef(-theta2.value, 0, 0, 1);
		glRotatef(120, 0, 1, 0);
		
		glRotatef(theta3.value, 0, 0, 1);
		renderLine(new Vector3f(0,0,0), new Vector3f(lowerArmLength,0,0));
		glRotatef(-theta3.value, 0, 0, 1);
	}
}
