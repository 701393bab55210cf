/*
 * Decodes HTML character references in a string by matching each with one regular expression and
 * replacing it by its character. A static table maps names to code points: the Latin-1 names are
 * numbered in order from 160, the rest are listed with their codes. decodeEntities reads the
 * decimal, hex or name group of each match and keeps the original text when the code is unknown or
 * beyond Unicode.
 */
package org.velrador.util;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes HTML character references: named ones (&amp;auml;) and numeric ones
 * (&amp;#228; and &amp;#xE4;). Unknown names are left as they are.
 */
public class HTMLEntities {

	// Latin-1 names, in order from code 160 on
	static final String LATIN1 =
		"nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr " +
		"deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest " +
		"Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml " +
		"ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig " +
		"agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml " +
		"eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml";

	static final HashMap<String, Integer> names = new HashMap<String, Integer>();
	static {
		// c counts up from 160, so the order of LATIN1 fixes each code: "nbsp" gets 160, "iexcl"
		// 161, and the 96th name, "yuml", gets 255.
		int c = 160;
		for (String name : LATIN1.split(" "))
			names.put(name, c++);

		Object[] more = { "quot", 34, "amp", 38, "apos", 39, "lt", 60, "gt", 62,
			"OElig", 338, "oelig", 339, "Scaron", 352, "scaron", 353, "Yuml", 376,
			"circ", 710, "tilde", 732, "ensp", 8194, "emsp", 8195, "thinsp", 8201,
			"ndash", 8211, "mdash", 8212, "lsquo", 8216, "rsquo", 8217, "sbquo", 8218,
			"ldquo", 8220, "rdquo", 8221, "bdquo", 8222, "dagger", 8224, "Dagger", 8225,
			"bull", 8226, "hellip", 8230, "permil", 8240, "prime", 8242, "lsaquo", 8249,
			"rsaquo", 8250, "euro", 8364, "trade", 8482, "larr", 8592, "rarr", 8594,
			"harr", 8596, "minus", 8722, "infin", 8734, "ne", 8800, "le", 8804, "ge", 8805 };
		for (int i = 0; i < more.length; i += 2)
			names.put((String) more[i], (Integer) more[i + 1]);
	}

	/**
	 * Group 1 is decimal, group 2 hex, group 3 a name, and the closing semicolon is required; 7
	 * decimal or 6 hex digits at most keep parseInt within int range.
	 */
	static final Pattern entity = Pattern.compile("&(?:#(\\d{1,7})|#[xX]([0-9a-fA-F]{1,6})|([a-zA-Z][a-zA-Z0-9]*));");

	public static String decodeEntities(String s) {
		Matcher m = entity.matcher(s);
		StringBuffer b = new StringBuffer(s.length());
		while (m.find()) {
			Integer c;
			// For "&#xE4;" group 2 is "E4", which parses to 228 and gives "ä"; "&#1114112;" parses
			// but is above U+10FFFF, so it stays as written.
			if (m.group(1) != null)
				c = Integer.parseInt(m.group(1));
			else if (m.group(2) != null)
				c = Integer.parseInt(m.group(2), 16);
			else
				c = names.get(m.group(3));

			// unknown names and code points beyond unicode stay as written
			String r = c != null && Character.isValidCodePoint(c) ? new String(Character.toChars(c)) : m.group();
			// quoteReplacement is needed because a result such as "$" from "&#36;" or "\" would
			// otherwise be read as a group reference or escape.
			m.appendReplacement(b, Matcher.quoteReplacement(r));
		}
		// Copies the text after the last match, or the whole string when nothing matched.
		m.appendTail(b);
		return b.toString();
	}
}
