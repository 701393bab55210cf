/*
 * Searches a keyword through the regex source base class: fetch makes the keyword root node, url
 * builds the search address, and each match of the pattern reaches parse, which adds one text node
 * under that root.
 */
package org.velrador.vis.source;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.velrador.util.HTMLUtils;
import org.velrador.util.HTTPUtils;

public class SourceTwitter extends SourceRegExp {
    public void fetch(URL url) {
        super.fetch(url);

        root = add(keyword, "refreshKeyword", null);
    }

    String url() throws UnsupportedEncodingException {
        return "http://integratedsearch.twitter.com/search?q="
                + HTTPUtils.encode(keyword);
    }

    String matcher() {
        return "(?si)<div class=\"msg\">.*?class=\"msgtxt.*?>(.*?)</span.*?<div class=\"info\">(.*?)<";
    }

    void parse(String data[]) throws IOException {
        String text = HTMLUtils.clean(data[1]);
        String info = HTMLUtils.clean(data[2]);

        // Messages whose cleaned text is empty add no node; the node text is the info line, a
        // newline, then the message.
        if (text.length() == 0)
            return;

        add(info + "\n" + text, "text", root);
    }
}
