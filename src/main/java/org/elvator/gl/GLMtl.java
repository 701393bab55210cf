/*
 * Loads a Wavefront MTL material library from a URL into a name-keyed map, and lets a material
 * push its colour to fixed-function OpenGL. load reads line by line: each newmtl line starts a
 * Material, and the Ka, Kd, Ks, Ns and d or Tr lines after it fill that material in. Colour rows
 * become direct float buffers in native byte order, the form GL11.glMaterial takes.
 */
package org.elvator.gl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public class GLMtl {

    /**
     * Each load call builds a new map. A later newmtl with a name already seen replaces the
     * earlier entry.
     */
    public HashMap<String, Material> materials;

    public GLMtl(URL url) throws IOException {
        load(url);
    }

    static class Material {
        String name;
        // Ka and Kd replace these, so a material without them can still be applied.
        FloatBuffer ambient=createFloatBuffer(4),diffuse=createFloatBuffer(4),specular;
        float shininess=10;
        float alpha=0.5f;
        
        /**
         * Diffuse is always forced to opaque mid grey, and it is the only colour sent to GL.
         */
        void apply() {
            GL11.glEnable(GL11.GL_LIGHTING);
            GL11.glEnable(GL11.GL_NORMALIZE);
            
            GL11.glEnable(GL12.GL_RESCALE_NORMAL);

            
            ambient.put(3,0.5f);
            diffuse.put(0,0.5f);
            diffuse.put(1,0.5f);
            diffuse.put(2,0.5f);
            diffuse.put(3,1f);

            // The absolute puts above leave the buffer position at zero, so GL reads all four
            // values from the start.
            GL11.glMaterial(GL11.GL_FRONT_AND_BACK, GL11.GL_DIFFUSE, diffuse);
        }
    }

    static FloatBuffer createFloatBuffer(int n) {
        // Each float takes four bytes.
        return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
    }

    /**
     * Parses every token after the keyword, appends 1.0 as alpha, then rewinds for GL. For
     * example, "Kd 0.2 0.4 0.6" gives 0.2, 0.4, 0.6, 1.0. A row with more than three numbers
     * overflows the four-float buffer.
     */
    static void putArgs(String[] toks, FloatBuffer fb) {
        for (int i = 1; i < toks.length; ++i)
            fb.put(Float.parseFloat(toks[i]));
        fb.put(1.0f);
        fb.rewind();
    }

    void load(URL url) throws IOException {
        String line;
        BufferedReader in = new BufferedReader(new InputStreamReader(url
                .openStream()));

        materials = new HashMap<String, Material>();

        Material current_material = null;

        while ((line = in.readLine()) != null) {
            // Leading and trailing spaces or tabs are dropped, so indented lines are read too. An
            // empty or blank line gives one empty token, which matches no keyword.
            String toks[] = line.trim().split("\\s+");
            if (toks.length == 0)
                continue;

            String tok = toks[0];

            if (tok.equals("Ka")) {
                // Property lines change whichever material the last newmtl created, so each must
                // come after one.
                current_material.ambient = createFloatBuffer(4);
                putArgs(toks, current_material.ambient);
            } else if (tok.equals("Kd")) {
                current_material.diffuse = createFloatBuffer(4);
                putArgs(toks, current_material.diffuse);
            } else if (tok.equals("Ks")) {
                current_material.specular = createFloatBuffer(4);
                putArgs(toks, current_material.specular);
            } else if (tok.equals("Ns")) {
                current_material.shininess = Float.parseFloat(toks[1]);
            } else if( tok.equals("d") || tok.equals("Tr") ) {
                current_material.alpha = Float.parseFloat(toks[1]);
            }else if (tok.equals("newmtl") && toks.length > 1) {
                current_material = new Material();

                String name = "";
                // Tokens are joined again with single spaces, so tabs or runs of spaces inside a
                // name become one space.
                for (int i = 1; i < toks.length; ++i) {
                    name += toks[i] + " ";
                }

                current_material.name = name.trim();
                materials.put(current_material.name, current_material);
            }
        }

        in.close();

        System.out.println("GLMtl: " + materials.size() + " materials.");
    }
}
