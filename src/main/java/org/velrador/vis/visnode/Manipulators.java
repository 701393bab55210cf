/*
 * Gizmo for moving a transformable node: six draggable arrow handles sit at plus and minus radius
 * on each axis, and dragging one shifts the target's position by how far the handle left its rest
 * point. local chooses whether that shift is taken in the target's frame or in the world, and
 * toggle steps through the modes.
 */
package org.velrador.vis.visnode;

import static org.lwjgl.opengl.GL11.*;

import java.awt.event.MouseEvent;

import org.elvator.gl.GLPrimitives;
import org.elvator.graph.Node;
import org.velrador.vis.VisEvent;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

// Allows to manipulate the transform of any passed VisNodeTransformable
public class Manipulators extends VisNodeTransformable {
    VisNodeTransformable target;
    Vector3f lastOffset;
    boolean local;
    final int M_MOVE = 0;
    final int M_ROT = 1;
    int mode;

    class Handle extends VisDraggableSphere {
        Vector3f handlePosition;
        /**
         * 'x', 'y' or 'z': the axis the handle is pinned to and points along.
         */
        char constraint;

        protected Handle(Vector3f off, char constraint) {
            super(new Node(""), off);
            this.constraint = constraint;
            handlePosition = new Vector3f(off);

            radius = 2.0f;

        }

        void renderSelf() {
            if (isHoovered())
                glColor3f(1.0f, 1.0f, 0.5f);
            else
                glColor3f(1.0f, 0.8f, 0.0f);

            if (constraint == 'x')
                glRotatef(-90 * Math.signum(position.x), 0, 1, 0);
            if (constraint == 'y')
                glRotatef(90 * Math.signum(position.y), 1, 0, 0);
            if (constraint == 'z' && position.z > 0)
                glRotatef(180, 1, 0, 0); // fake mirror of arrowhead

            glTranslatef(0, 0, -2);

            if (mode == M_MOVE)
                GLPrimitives.renderCone(.5f, 3.0f);
            if (mode == M_ROT)
                GLPrimitives.renderCone(1.0f, 0f);

        }

        void handleEvent(VisEvent ev) {
            super.handleEvent(ev);

            if (ev.getID() == MouseEvent.MOUSE_PRESSED) {
                lastOffset = new Vector3f();
            }

            if (ev.getID() == MouseEvent.MOUSE_DRAGGED) {
                // keep sphere on its pre-defined axis
                if (constraint == 'x') {
                    position.z = position.y = 0;
                } else if (constraint == 'y') {
                    position.z = position.x = 0;
                } else if (constraint == 'z') {
                    position.y = position.x = 0;
                }

                // move target object by difference offset
                Vector3f moveLocal = new Vector3f();
                Vector3f.sub(position, handlePosition, moveLocal);
                Vector4f moveGlobal = new Vector4f(moveLocal.x, moveLocal.y, moveLocal.z, 1);
                // In local mode the offset is mapped through the target's transform so the arrows
                // follow its own axes.
                if (local)
                    Matrix4f.transform(target.transform, moveGlobal, moveGlobal);

                // Only move mode changes the target; the handle is snapped back afterwards, so
                // each drag event applies just its own increment.
                if (mode == M_MOVE)
                    Vector3f.add(target.position, new Vector3f(moveGlobal),
                            target.position);

                // reset handle to its rest position
                position.set(handlePosition);
            }
        }

    }

    public Manipulators(VisNodeTransformable t) {
        super(new Node(""), new Vector3f());
        target = t;
        radius = t.radius;

        Handle x1 = new Handle(new Vector3f(-radius, 0, 0), 'x');
        Handle x2 = new Handle(new Vector3f(radius, 0, 0), 'x');
        Handle y1 = new Handle(new Vector3f(0, -radius, 0), 'y');
        Handle y2 = new Handle(new Vector3f(0, radius, 0), 'y');
        Handle z1 = new Handle(new Vector3f(0, 0, -radius), 'z');
        Handle z2 = new Handle(new Vector3f(0, 0, radius), 'z');

        add(x1);
        add(x2);
        add(y1);
        add(y2);
        add(z1);
        add(z2);
    }

    void toggle() {
        // Starting global, the first call switches to local; the next removes the gizmo from its
        // parent and, now in rotate mode, switches back to global.
        if (local && mode == M_MOVE)
            parent.remove(this);
        if (local) 
            mode ++;

        local = !local;
        transform.setIdentity();
    }

    void renderSelf() {
        // In global mode its transform is the inverse of the target's, which cancels the target's
        // transform for the handles when this node hangs under the target.
        if (!local) {
            transform.load(target.transform);
            transform.invert();
        }
    }

    /**
     * Reports no hit for the gizmo's own body.
     */
    boolean hit(VisNodeMousable.Ray ray, Vector3f localPos) {
        return false;
    }

}
