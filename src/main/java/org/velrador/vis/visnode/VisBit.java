/*
 * Shows a shape that drifts in a random direction and, after an idle period, briefly switches to a
 * yes or no shape while playing the matching sound. Three GLObj subclasses compile their look into
 * a display list on first render. The arrays shapes and sound are indexed by the state constants,
 * and state() switches both together. Each frame renderSelf advances time by the client's dt,
 * picks answers and returns to idle after 0.3 time units. It then moves the node along velocity
 * plus 0.0001 times the vector the root's traverse gives for its epicenter.
 */
package org.velrador.vis.visnode;

import static org.lwjgl.opengl.GL11.*;

import org.elvator.gl.GLObj;
import org.elvator.graph.Node;
import org.lwjgl.util.vector.Vector3f;

/**
 * A drifting shape that randomly answers yes or no, with a sound
 * for each answer.
 *
 */
public class VisBit extends VisObj implements VisUI {

    int state;

    class BitIdle extends GLObj {
        public BitIdle() {
            super("obj/great_stellated_dodecahedron.obj");
        }
        public void render() {
            // Compiled only while dl is still 0, so the colours and offsets below are fixed after
            // the first render.
            if(dl==0) {
                dl = glGenLists(1);
                glNewList(dl, GL_COMPILE);

                // Offset 1,1 for faces and then 0,0 for the wireframe lets the lines win depth
                // ties when polygon offset is enabled.
                glPolygonOffset(1.0f,1.0f);
                glColor4f(0.2f, 1f, 1f, 0.85f);
                drawFaces();

                glPolygonOffset(0,0);
                glColor3f(0,0,0f);
                drawWireframe();

                glEndList();
            }
            super.render();
        }
    }

    class BitOff extends GLObj {
        public BitOff() {
            super("obj/great_stellated_dodecahedron.obj");
        }
        public void render() {
            if(dl==0) {
                dl = glGenLists(1);
                glNewList(dl, GL_COMPILE);

                // The scale is compiled into the list, so the NO shape is drawn 1.3 times larger.
                glScalef(1.3f,1.3f,1.3f);
                glPolygonOffset(1.0f,1.0f);
                glColor3f(0.9f, 0.1f, 0.1f);
                drawFaces();

                glPolygonOffset(0,0);
                glColor3f(1,1,1);
                drawWireframe();

                glEndList();
            }
            super.render();
        }
    }

    class BitOn extends GLObj {
        public BitOn() {
            super("obj/icosaeder.obj");
        }
        public void render() {
            if(dl==0) {
                dl = glGenLists(1);
                glNewList(dl, GL_COMPILE);

                glScalef(2,2,2);

                glPolygonOffset(1.0f,1.0f);
                glColor3f(1, 0.9f, 0);
                drawFaces();

                glPolygonOffset(0,0);
                glColor3f(1,1,1);
                drawWireframe();

                glEndList();
            }
            super.render();
        }
    }

    /**
     * Indices into shapes and sound; IDLE has no sound, so returning to idle is silent.
     */
    final int IDLE=0, NO=1, YES=2;

    GLObj shapes[] = new GLObj[] { 
        new BitIdle(), new BitOff(), new BitOn()
    };

    Sound sound[] = new Sound[] { 
        null, new Sound("sound/nein.wav"), new Sound("sound/ja.wav")
    };

    // time spent in the current state, idle period before the next answer
    float time, cycle = 20;

    // movement direction
    Vector3f velocity = new Vector3f(1,0,0);


    public VisBit(Node node, Vector3f pos) {
        // no real node attached
        super((String)null, pos);

        obj = shapes[IDLE];
        // Only non-null sounds are added as children, which skips the idle slot.
        for(Sound s : sound)
            if( s != null)
                add(s);
    }

    Vector3f randomVector3f() {
        return new Vector3f((float)Math.random()-0.5f, (float)Math.random()-0.5f, 
                (float) Math.random()-0.5f);
    }

    /* change state to new i: 0 idle, 1 NO, 2 YES, play appropriate sound */
    void state(int i) {
        // A call with the current state does nothing, so the sound and the reset of time happen
        // once per change.
        if(state != i) {
            state = i;
            if(sound[state] != null)
                sound[state].trigger();
            obj = shapes[state];
            time = 0;
        }
    }

    void renderSelf() {
        obj.render();

        float dt = getRoot().client.dt; 
        time += dt;

        // Dragging an idle bit answers NO at once and sets cycle to 1, so the next answer comes
        // about one time unit after it is idle again.
        if(state == IDLE && isDragged()) {
            cycle = 1; // speed up cycling
            state(NO);
        }

        if(state == IDLE && time > cycle ) {

            // The next idle period is random in [0, 80); a random value above 0.6 gives YES, so
            // about 40% of answers are yes.
            cycle = (float) Math.random()*80;
            velocity = randomVector3f();
            state( Math.random()>0.6 ? YES : NO );
        }

        // When already idle this does nothing, because state() ignores the same state.
        if( time > 0.3)
            state(IDLE);

        Vector3f vt = new Vector3f(velocity);
        // Speed is 4 units per time unit along velocity, whose components lie in [-0.5, 0.5) after
        // the first answer.
        vt.scale(dt*4);
        Vector3f.add(position, vt, position);

        Vector3f cg = getRoot().traverse(this,  getRoot().epicenter);
        cg.scale(0.0001f);

        Vector3f.add(position, cg, position);
    }
}
