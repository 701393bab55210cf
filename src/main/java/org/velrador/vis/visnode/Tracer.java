/*
 * Records positions and renders them as an additive yellow line strip, packing each batch of more
 * than 5000 points into a display list so old trace is not resent vertex by vertex each frame.
 */
package org.velrador.vis.visnode;

import static org.lwjgl.opengl.GL11.*;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector3f;

// draws a line trace through the added positions
public class Tracer extends VisNode {
    float density;
    List<Vector3f> trace;
    List<Integer> dls;

    public Tracer(float density) {
        super(null, new Vector3f());
        this.density = density;
        trace = new ArrayList<Vector3f>();
        dls = new ArrayList<Integer>();
        radius = Float.POSITIVE_INFINITY;
    }

    void add(Vector3f pos) {
        int size = trace.size();
        // Points within one unit of the last are dropped: after (0,0,0), (0.5,0.5,0) at 0.71 is
        // skipped and (1,1,0) at 1.41 is kept.
        if (size == 0 || Vector3f.sub(trace.get(size - 1), pos, null).length() > 1)
            trace.add(new Vector3f(pos));
    }
    
    void renderSelf() {
        // additive blending
        glBlendFunc(GL_ONE, GL_ONE);
        
        // With additive blending density sets brightness, and overlapping lines add up.
        glColor3f(density, density, 0);

        // move old traces to displaylist
        if(trace.size() > 5000){
            int dl = glGenLists(1);
            glNewList(dl, GL_COMPILE);
            renderTrace();
            glEndList();
            dls.add(dl);
            trace.clear();
        }
        
        // render old traces
        for(Integer dl : dls)
            glCallList(dl);
        
        // render new traces
        renderTrace();

        // back to less fancy framebuffer blend
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
    }
    
    void renderTrace(){
        glBegin(GL_LINE_STRIP);
        for (Vector3f t : trace)
            glVertex3f(t.x, t.y, t.z);
        glEnd();
    }

}
