/*
 * Checks sha1 against the well-known SHA-1 of "abc" in lowercase hex, and that safeFileName gives
 * 40-hex-character names that differ for one URL with different "#" suffixes or none.
 */
package net.zalsarix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelperTest {

	@Test
	public void sha1IsLowercaseHex() {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Helper.sha1("abc"));
	}

	@Test
	public void safeFileNameKeepsHashSuffixesApart() {
		String url = "http://127.0.0.1:8080/pic/7.jpg";
		String name = HFilesystem.safeFileName(url + "#3,1");
		assertTrue(name.matches("[0-9a-f]{40}"));
		assertNotEquals(name, HFilesystem.safeFileName(url + "#3,2"));
		assertNotEquals(name, HFilesystem.safeFileName(url));
	}
}
