package org.velrador.vis.source;

import java.io.IOException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velrador.util.HTTPUtils;

public class SourceWikipedia extends SourceRegExp {
    public void fetch(URL url) {
        super.fetch(url);
        root = add(keyword, "keycloud", null);
    }

    String url() {
        return "http://www.google.de/search?btnI=yes&q=inurl:wikipedia.org+"
                + HTTPUtils.encode(keyword);
    }

    String matcher() {
        return "(?si)(?:href=\"/wiki/.*?>([^<]*)<)|(?:src=\"(http://upload.[^\"]*?)\")";
    }

    /**
     * Left empty because buildTree does its own matching.
     */
    @Override
    void parse(String[] matches) throws IOException {}
    
    @Override
    void buildTree() throws IOException {

        String page = HTTPUtils.fetch(url(), silent);

        // strip sidebar etc, stuff often containing return links (i.e. back to
        // frontpage) from interesting searchspace to reduce noisy and
        // incomprehensive results. A page without these markers is searched whole.
        int start = page.indexOf("<!-- content -->");
        int end = page.lastIndexOf("<!-- /content -->");
        String content = page.substring(Math.max(start, 0), end < 0 ? page.length() : end);

        Pattern pattern = Pattern.compile(matcher());
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            // The two alternatives are exclusive, so a non-null group 2 means an image match and
            // group 1 is null.
            String thumb = matcher.group(2);
            // image match: derive full image url from thumbnail url
            if (thumb != null) {
                // For example, ".../thumb/a/ab/X.jpg/200px-X.jpg" becomes ".../a/ab/X.jpg".
                String image = thumb.replace("thumb/", "");
                image = image.substring(0, image.lastIndexOf('/'));

                // The image hangs under root, and its thumbnail hangs under the image.
                add(thumb, "thumbnail", add(image, "image", root));
            } else {
                add(matcher.group(1), "keyword", root);
            }
        }
    }

}
