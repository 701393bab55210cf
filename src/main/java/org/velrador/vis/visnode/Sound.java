/*
 * Positional sound node: trigger creates its OpenAL source and buffer on first use and plays the
 * wav, optionally looping; each frame renderSelf moves the source to the node's position traversed
 * up to the root, and killSelf frees both.
 */
package org.velrador.vis.visnode;

import java.net.MalformedURLException;

import org.elvator.al.ALUtil;
import org.elvator.gl.Buffers;
import org.velrador.vis.Prefs;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.util.vector.Vector3f;

public class Sound extends VisNode {
    String wavfile;

    int source;
    int buffer;

    public Sound(String wav) {
        super(null, new Vector3f());
        wavfile = wav;
        radius = 1000.0f;
    }

    void renderSelf() {
        Vector3f pos = traverse(getRoot(), position);

        // Before the first trigger source is 0 and nothing is updated; the sound preference being
        // off also skips the update.
        if (source != 0 && Prefs.current.sound) {
            // move source with parents
            AL10.alSource(source, AL10.AL_POSITION, Buffers.wrap(pos));
        }
    }

    public void trigger() {
        trigger(false);
    }

    public void trigger(boolean loop) {
        // Without a created OpenAL context trigger does nothing, and no source is made.
        if (!AL.isCreated())
            return;

        if (source == 0) {
            // create source and buffer lazily on first trigger
            source = ALUtil.createSource();
            try {
                buffer = ALUtil.createBuffer(ALUtil.loadWav(wavfile));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            AL10.alSourcei(source, AL10.AL_BUFFER, buffer);
        }
        AL10.alSourcei(source, AL10.AL_LOOPING, (loop ? 1 : 0));
        AL10.alSourcePlay(source);
    }

    void killSelf() {
        if (source > 0)
            AL10.alDeleteSources(Buffers.wrap(source));
        if (buffer > 0)
            AL10.alDeleteBuffers(Buffers.wrap(buffer));

        if (Prefs.current.debug)
            System.out.println("AL Source Destroyed!");
    }

}
