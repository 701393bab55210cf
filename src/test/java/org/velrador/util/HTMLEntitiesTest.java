/*
 * Checks that named, decimal and hex character references are decoded, that unknown or malformed
 * ones stay as written, and that HTMLUtils.clean removes tags before it decodes.
 */
package org.velrador.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HTMLEntitiesTest {

	@Test
	void decodesNamedAndNumericEntities() {
		assertEquals("Čapek & \"R.U.R.\" <1921> ä\u00a0ß €",
				HTMLEntities.decodeEntities("&#268;apek &amp; &quot;R.U.R.&quot; &lt;1921&gt; &auml;&nbsp;&szlig; &#x20AC;"));
	}

	@Test
	void leavesUnknownAndBrokenReferences() {
		// An unknown name, a missing semicolon, bad hex digits and a code point beyond Unicode's
		// range are all left untouched.
		assertEquals("&foo; &amp &#xZZ; &#99999999;", HTMLEntities.decodeEntities("&foo; &amp &#xZZ; &#99999999;"));
	}

	@Test
	void cleanDropsTagsThenDecodes() {
		// an encoded tag stays text
		assertEquals("a &lt;b> c", HTMLUtils.clean("<p>a <i>&amp;lt;b&gt;</i>\nc</p>"));
	}
}
