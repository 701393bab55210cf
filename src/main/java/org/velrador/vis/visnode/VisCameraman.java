/*
 * Each frame, while the client has no viewpoint transition, picks a camera spot around this node
 * and sets the client viewpoint to face lookat. A four-state cycle chooses the spot. OUT orbits at
 * radius 200 with random heading and elevation, GO_IN and GO_OUT each give one fixed view and then
 * advance, and IN stays at radius 10 with a random z offset. The spot is rotated into place,
 * converted to root coordinates and turned into heading and pitch toward lookat.
 */
package org.velrador.vis.visnode;

import static java.lang.Math.*;

import org.elvator.graph.Node;
import org.velrador.vis.Viewpoint;
import org.velrador.vis.VisClient;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

/**
 * Invisible gadget which takes care of moving the VisClient
 * camera while no viewpoint transition is running.
 */
public class VisCameraman extends VisNode {

    public VisCameraman(Node node, Vector3f position) {
        super(node, position);
    }
    
    public VisNode lookat = this;

    final int S_OUT=0, S_GO_IN=1, S_IN=2, S_GO_OUT=3;
    int state;

    void renderSelf() {

        VisClient client = getRoot().client;

        // Does nothing while a transition runs, so the states only advance on frames without one.
        if( client.transViewpoint == null ) {

            float r = 0, y = 0;

            float d = (float) (Math.random() * PI * 2);
            float el = 0;

            position.z = 0;

            // switch states
            if( state == S_OUT ) {

                r = 200;
                y = r;
                el = (float) Math.random();

                // Each OUT frame has a 20% chance to start going in, and each IN frame a 10%
                // chance to go out.
                if( Math.random() > 0.8 )
                    state = S_GO_IN;

            } else if (state == S_GO_IN || state == S_GO_OUT) {

                // With state+1 mod 4, GO_IN (1) moves to IN (2) and GO_OUT (3) wraps to OUT (0)
                // after one frame.
                r = 200;
                y = r;
                d = 0;
                el = 0.5f;

                // move on to next state            
                state = (state+1) % 4;
                
            } else if( state == S_IN ) {
                
                float h=60;
                y = h;
                r = 10;
                el = 0;

                if( Math.random() > 0.9 )
                    state = S_GO_OUT;
                
                position.z = -(float) Math.random() * 80;
            }

            // position the camera
            Matrix4f transform = new Matrix4f();
            // Turns (0,0,r,1) by heading d about y and by elevation el about x to give the camera
            // offset in node coordinates.
            transform.rotate(d, new Vector3f(0,1,0));
            transform.rotate(-el, new Vector3f(1,0,0));

            Vector4f camerapos = new Vector4f();
            
            Matrix4f.transform(transform, new Vector4f(0,0,r,1), camerapos); 
            
            // the camera point in root coordinates
            Vector3f cameracen = traverse(getRoot(), new Vector3f(camerapos));
            Vector3f look = Vector3f.sub( cameracen, lookat.traverse(getRoot(), 
                    new Vector3f()), null);
            			
            // atan alone covers half a turn; adding PI when look.z is negative gives the far side,
            // e.g. look (0, y, -1) gives heading PI.
            float h = (float) atan( look.x / look.z );
            if( look.z <0 ) 
                h += PI;
			
            // Pitch is minus the angle of look above the horizontal plane.
            float p = - (float) atan2(look.y, sqrt( look.x*look.x + look.z*look.z)) ;
           
            client.setViewpoint(new Viewpoint(cameracen, h, p), 0.1f, true);
        }
    }
}
