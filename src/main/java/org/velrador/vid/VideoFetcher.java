/*
 * Opens a stream on a low-priority background thread that starts itself; a class-wide counter lets
 * one open run at a time while the others re-check every 100 ms. streamer stays null if opening
 * fails.
 */
package org.velrador.vid;

/** starts streaming in background, globally counted */
public class VideoFetcher extends Thread{

	public AVStreamingThread streamer = null;
	String url;
	
	public VideoFetcher(String url) {
		super("VideoFetcher: "+url);
		this.url = url;
		setPriority(Thread.MIN_PRIORITY);
		start();
	}

	static int count;
	
	public void run() {
		try {
			synchronized(VideoFetcher.class) {
				while(count>0)
					VideoFetcher.class.wait(100);
				count++;
			}
			
			streamer = new AVStreamingThread(url, 1000000);
			
		} catch (Exception e) { System.out.println(e); }
		
		synchronized(VideoFetcher.class) {
			// Also runs after a failed open, so waiting fetchers are not blocked.
			count--;
		}
	}
}
