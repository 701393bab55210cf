/*
 * Shows the files of a watched directory as child nodes and keeps them in sync from a low-priority
 * daemon thread that rescans every 500 ms. The first render starts the thread, and killSelf clears
 * running, which ends the loop. New or modified files are loaded through Allesfresser, and
 * subdirectories appear as OpenButton placeholders that load on click. Entries whose files have
 * vanished are dropped.
 */
package org.velrador.vis.visnode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.elvator.graph.Node;
import org.velrador.util.Sleeper;
import org.velrador.vis.Allesfresser;
import org.velrador.vis.Prefs;
import org.lwjgl.util.vector.Vector3f;

public class VisDir extends VisImagefield implements Runnable{

	/**
	 * Maps each file to its current child node. Together with tstamps, it decides whether a file
	 * must be reloaded.
	 */
	HashMap<File, VisNode> visnodesByFiles = new HashMap<File, VisNode>();
	HashMap<File, Long> tstamps = new HashMap<File, Long>();

	volatile boolean running;
	
	public VisDir(Node n, Vector3f p) {
		super(n, p);
	}
	
	class OpenButton extends MoreButton {
		
		VisNode n;
		File dir;
		
		public OpenButton(VisNode n) {
			super(new Vector3f());
			this.n = n;
		}
		
		public OpenButton(VisNode n, File dir) {
			super(new Vector3f());
			this.n = n;
			this.help = dir.getName();
			this.dir = dir;
		}

		/**
		 * Swaps this button for the loaded node at the same index and registers that node under
		 * the directory. Later scans then keep the node until the directory's timestamp changes.
		 */
		public void handleClick(int button) {
			int ndx = parent.children.indexOf(this);
			parent.children.remove(ndx);
			parent.children.add(ndx, n);
			
			n.parent = parent;
			n.position.x = parent.getExtends();
			
			visnodesByFiles.put(dir, n);
		}

	}

	void renderSelf() {
		if(!running) {
			Thread t = new Thread(this);
			t.setDaemon(true);
			t.setName("VisDirThread");
			t.setPriority(Thread.MIN_PRIORITY);
			running = true;
			t.start();
		}
		// render immediately if files are present
		super.renderSelf();
	}
	
	void killSelf() {
		running = false;
	}

	@Override
	public void run() {
		while(running) {
			String path = node.text;
			// Empty node text falls back to the preferred watch directory. A "." or missing path
			// clears the children and ends the thread, but running stays true, so no new thread is
			// started.
			if(path.equals("")) path = Prefs.current.watchdir;
			if(path.equals(".") || !new File(path).exists()) {
				children.clear();
				return;
			}
			
			// TODO: synchronize!
			Allesfresser fresser = new Allesfresser(getRoot().client);

			// compile list of visnodes
			List<VisNode> nodes = new ArrayList<VisNode>();
			
			File[] flist = new File(path).listFiles();
			// a regular file or an unreadable directory lists nothing
			if(flist == null) flist = new File[0];

			Arrays.sort(flist);
			
			for(File f: flist) {
				if(!running) return;
				long tstamp = f.lastModified();
				VisNode vn = visnodesByFiles.get(f);
				VisNode newvn = vn;
				// Loads only new or newer files, skipping hidden ones and names ending in "~". A
				// failed or null load skips the file, and it is tried again on the next pass.
				if((vn == null || tstamps.get(f) < tstamp) && !f.isHidden() && !f.getPath().endsWith("~")) {
					try {
						newvn = fresser.frissFile("file://" + f.getAbsolutePath() );
					} catch (Exception ex ){
						System.out.println( "Unable to read "+f.getAbsolutePath() );
						newvn = null;
					}
					if(newvn == null) continue;
					
					if(newvn instanceof VisDir) {
						newvn = new OpenButton(newvn, f);
					}
					// A reloaded file takes over the old node's index and position.
					if(vn != null) {
						children.set(children.indexOf(vn), newvn);
						newvn.position = vn.position;
						newvn.parent = this;
					} else {
						add(newvn);
						setLayout(layoutMode);
					}
					visnodesByFiles.put(f, newvn);
					tstamps.put(f, tstamp);
				}
				nodes.add(newvn);
			}
			
			// remove obsolete files, the handle stays
			visnodesByFiles.keySet().retainAll(Arrays.asList(flist));
			tstamps.keySet().retainAll(Arrays.asList(flist));			
			children.removeIf(c -> !(c instanceof HandleButton) && !visnodesByFiles.containsValue(c));
			
			Sleeper.sleep(500);
		}
	}
}
