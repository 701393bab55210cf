package org.velrador.vis.source;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velrador.util.HTTPUtils;

/**
 * A source scraping a web page: every match of matcher() on the page at
 * url() is handed to parse, groups[i] being group i.
 */
public abstract class SourceRegExp extends Source {

	abstract String url() throws IOException;

	abstract String matcher();

	abstract void parse(String[] groups) throws IOException;

	void buildTree() throws IOException {
		String page = HTTPUtils.fetch(url(), silent);

		Matcher m = Pattern.compile(matcher()).matcher(page);
		while (m.find()) {
			String[] groups = new String[m.groupCount() + 1];
			for (int i = 0; i < groups.length; i++)
				groups[i] = m.group(i);
			parse(groups);
		}
	}
}
