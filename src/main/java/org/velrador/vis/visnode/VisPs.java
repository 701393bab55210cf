package org.velrador.vis.visnode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.elvator.graph.Node;
import org.velrador.util.Counter;
import org.velrador.util.Sleeper;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

public class VisPs extends VisSet {

	// time between process list polls, in msec
	final int DELAY = 1000;

	// counts the child processes of every parent process
	Counter<Integer> callCounter = new Counter<Integer>();
	
	// rebuild next render flag
	boolean dirty = true;

	// stop refresher thread at next fetch
	volatile boolean running = true;

	// extension of VisDraggableSphere which uses it's size to display the number of child processes
	class VisProcessBall extends VisDraggableSphere {

		VisProcessBall(Node n, Vector3f p) {
			super(n, p);
			radius = 1.6f;
			// The local 'running' shadows the field; processes owned by root get colour (1, 0.5,
			// 0), all others (1, 1, 0).
			boolean running = !node.text.startsWith("root:");
			color = new Vector4f(1, running ? 1 : 0.5f, 0, 1);
		}

		void renderSelf() {
			
			// scale ball size w.r.t. child process count
			Integer count = callCounter.get(node.id);
			// Radius grows with the square root of this process's share of all counted children: 4
			// of 100 gives .3 + 10 * 0.2 = 2.3. Processes without children keep their radius.
			if(count != null)
				radius = .3f + 10 * (float)Math.sqrt(count.floatValue() / callCounter.total);
					
			super.renderSelf();
		}

	}

	VisNode create(Node n, Vector3f p) {
		return new VisProcessBall(n, p);
	}

	// create and start a thread reading process list periodically
	public VisPs(Node n, Vector3f p) {
		super(n, p);

		final VisPs that = this;

		new Thread() {
			public void run() {
				setName("VisPs");

				while(that.running) {
					
					// profile GLObject construction needs to be synchronized with render, as
					// render might be called in the meantime.
					synchronized (that) {
						try{
							profile();
						} catch(Exception e) {
							// Any failure while polling escapes run(), so the refresher thread
							// ends and the display stops updating.
							throw new RuntimeException(e);
						}
					}
					Sleeper.sleep(DELAY);
				}

			};
		}.start();
	}

	// constructs an VisProcessBall object tree displaying current process list
	void profile() throws Exception {
		// The tree is rebuilt from scratch on every poll.
		node.children.clear();

		// create initial hash containing this node as sole element
		HashMap<Integer,Node> nodes = new HashMap<>();
		// Key 0 maps to this node, so processes whose parent pid is 0 hang directly below it.
		nodes.put(0, node);
		
		// counts of this poll only
		Counter<Integer> counter = new Counter<Integer>();

		// fork process
		Process pc 			= Runtime.getRuntime().exec("ps -ef");
		InputStream is 		= pc.getInputStream();

		// read first line
		BufferedReader br 	= new BufferedReader(new InputStreamReader(is));
		br.readLine(); // columns header

		String c = null;
		while ((c = br.readLine()) != null) {
			// The ps -ef columns are used as 0 uid, 1 pid, 2 ppid and 7 the first word of the
			// command; later arguments are ignored.
			String[] split = c.split(" +");
			int pid = Integer.parseInt(split[1]);
			int ppid = Integer.parseInt(split[2]);

			// skip self
			if(split[7].equals("ps"))
				continue;

			// find parent, or use this node as parent
			Node pnode = nodes.get(ppid);
			// create node, prefix with uid in order to separate nodes from different logins
			Node n = new Node(pid, split[0]+":" + split[7], "Process");

			// in case of orphaned processes, the parent might not be present yet. Fall back to
			// this node
			if(pnode != null)
				pnode.add(n);
			else 
				node.add(n);

			// A pid is registered only after its own parent lookup. A child listed before its
			// parent therefore stays below this node.
			nodes.put(pid, n);

			// increase call count of parent
			counter.add(ppid);
		}
		br.close();

		// wait for finish, once the whole list is read so that ps cannot block on a full pipe
		pc.waitFor();
		callCounter = counter;
		
		// finally set dirty flag
		dirty = true;
	}
	
	// reconstruct GLObject instances in case new data has been profiled 
	void renderSelf() {
		super.renderSelf();
		
		// The flag is read without the lock, but the rebuild takes the lock so profile() cannot
		// change the tree midway.
		if(dirty)
			// GL buffer generation needs to be synchronized with profiler thread
			synchronized (this) {
				update(node);
				dirty = false;
			}
	}
	
	// stop refresher thread on next iteration
	public void killSelf() {
		running = false;
		super.killSelf();
	}

}
