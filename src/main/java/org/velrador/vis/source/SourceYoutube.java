/*
 * Collects up to eight videos for a keyword: the base class fetches the results page and hands
 * each pattern match to parse, which starts one thread per new watch link to read that page and
 * pick a stream. Each thread adds a video node, with thumbnail and page URL children, under the
 * shared root while holding its lock. subfetches counts live threads and buildTree waits until it
 * drops to zero, so the tree is complete when buildTree returns.
 */
package org.velrador.vis.source;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elvator.graph.Node;
import org.velrador.util.HTTPUtils;
import org.velrador.util.Sleeper;

public class SourceYoutube extends SourceRegExp {
    /**
     * Compiled from the same result-page pattern and passed to fetchUntil for every video page.
     */
    Pattern endOfInterestingPart = Pattern.compile(matcher());
    /**
     * Watch links already handed to a thread; its size caps the work at eight videos.
     */
    HashSet<String> parsed = new HashSet<String>();

    AtomicInteger subfetches = new AtomicInteger();
    
    public void fetch(URL url) {
        super.fetch(url);

        root = add(keyword, "imagefield", null);

        String start = getParam(url, "start");
        if (start == null)
            start = "0";
        // The next node carries the following page number, e.g. start=2 gives "3"; without a start
        // parameter it is "1".
        add("" +(Integer.parseInt(start) + 1), "next", root);
    }

    String matcher() {
        return "(?i)href=\"(/watch\\?v=[^\"]*)\".*?img.*?src=\"([^\"]*)\".*?title=\"[^\"]*\"";
    }

    String url() throws UnsupportedEncodingException {
        String page = getParam(url, "start");
        if(page == null) page = "";
        return "http://youtube.com/results?search_query="
                + HTTPUtils.encode(keyword) + "&page=" + HTTPUtils.encode(page);
    }

    /**
     * matches[1] is the watch path and matches[2] the thumbnail source, following the groups of
     * matcher().
     */
    void parse(final String[] matches) throws IOException {
        if (parsed.contains(matches[1]))
            return;
        if (parsed.size() >= 8)
            return;
        
        parsed.add(matches[1]);
        // Each video page is fetched on its own thread. subfetches counts the threads still
        // running, also those that fail.
        new Thread() {
            public void run() {
              try {
                String url = "http://youtube.com" + matches[1];
                String player = HTTPUtils.fetchUntil(url, endOfInterestingPart, silent);
                Pattern subRegEx = Pattern.compile("(?i)fmt_(?:url|stream)_map=(.*?)&");
                Matcher subMatcher = subRegEx.matcher(player);

                if (!subMatcher.find())
                    throw new RuntimeException("youtube source fail: " + matches[1]);

                // choose the format with the lowest number
                String formats = HTTPUtils.decode(subMatcher.group(1));
                // Keeps the entry with the smallest format number; for "34|a,18|b" the loop ends
                // with quality 18 and url b.
                int quality = Integer.MAX_VALUE;
                String vid_url = null;
                Pattern qualityRegEx = Pattern.compile("(?i)(.*?)\\|([^,]*),?");
                Matcher qualityMatcher = qualityRegEx.matcher(formats);
                while (qualityMatcher.find()) {
                    int q = Integer.parseInt(qualityMatcher.group(1));
                    if (q < quality) {
                        quality = q; 
                        vid_url = qualityMatcher.group(2);
                    }
                }

                if (vid_url != null) {
                    // add the three new nodes as a tree. stay thread safe
                    synchronized (root) {
                        Node vid_node = add(vid_url, "video", root);    
                        add(matches[2], "thumbnail", vid_node);
                        add(url, "URL", vid_node);
                    }
                }
              } finally {
                subfetches.decrementAndGet();
              }
            }
        }.start();
        subfetches.incrementAndGet();
    }
    
    @Override
    void buildTree() throws IOException{
        super.buildTree();

        while(subfetches.get() > 0)
            Sleeper.sleep(10);
    }

}
