/*
 * clean strips tags, decodes entities through HTMLEntities and turns line breaks and tabs into
 * spaces; removePunctuation drops one non-letter, non-digit char at each end.
 */
package org.velrador.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLUtils {
	
	public static String clean(String s) {
		String r="";
		for(String i: s.split("<[^<>]*>"))
			r+=i;
		return HTMLEntities.decodeEntities(r).replace('\n',' ').replace('\t',' ').replace('\r',' ');
	}
	
	static Matcher punctuationMatcher = Pattern.compile("(^[^\\p{N}\\p{L}])|([^\\p{N}\\p{L}]$)").matcher("");
		
	public static String removePunctuation(String s) {
		punctuationMatcher.reset(s);
		return punctuationMatcher.replaceAll("");
	}
	
}
