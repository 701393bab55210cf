/*
 * Background daemon thread that walks a directory tree from rootFile, adding one Dir or File node
 * per entry to the shared tree and, when a counter is given, summing file lengths into every
 * ancestor path. The constructor starts the thread; run repeats the walk, waiting while dirty is
 * set.
 */
package org.velrador.vis.visnode;

import java.io.File;

import org.elvator.graph.Node;
import org.velrador.util.Counter;
import org.velrador.util.Sleeper;

public class DirScanner extends Thread {

    final int DELAY = 1000;
    File rootFile;

    Counter<String> sizes;
    Node tree;
    boolean dirty;

    public DirScanner(Node t, Counter<String> s, File r) {
        rootFile = r;
        tree = t;
        sizes = s;

        setName("DirScanner");
        setDaemon(true);
        setPriority(Thread.MIN_PRIORITY);
        start();
    }

    public void run() {
        while (true) {
            recurseDir(rootFile, tree);
            while (dirty)
                Sleeper.sleep(DELAY);
        }
    }

    public void recurseDir(File file, Node parent) {
        dirty = false;
        
        String path = file.getPath();

        // do not explore hidden files, backups or our old styling files
        if (path.equals(".") || (!file.isHidden() && !path.endsWith("~")
                && !path.endsWith("strip") && !path.endsWith(".class"))) {

            int label = path.hashCode();

            if (sizes != null) {
                int size = (int) file.length();

                // add our new file to all volumes above
                File cur = file;
                while (cur != null) {
                    // Every path from the entry up to its top ancestor gets the size; a 100-byte
                    // a/b/c adds 100 to a/b/c, a/b and a.
                    sizes.add(cur.getPath(), size);
                    cur = cur.getParentFile();
                }
            }

            // build our visnode
            Node n;
            if (file.isDirectory()) {
                n = new Node(label, path, "Dir");
            } else {
                n = new Node(label, path, "File");
            }

            synchronized (tree) {
                parent.add(n);
                dirty = true;
            }

            // descend recursively when we encounter a Folder
            if (file.isDirectory()) {
                File[] fs = file.listFiles();
                // listFiles() yields null for unreadable directories
                if (fs != null)
                    for (File f : fs)
                        recurseDir(f, n);
            }
        }

    }
}
