/*
 * Checks Str's joining of lists, arrays and maps with optional separators and wrappers, and its
 * byte-size formatting with binary units and a significant-digit count.
 */
package com.zalvotec.helpers;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.*;

public class StrTest
{
	@Test
	public void joins()
	{
		assertEquals("[a, 1, null]", Str.join(Arrays.asList("a", 1, null)));
		assertEquals("[a|b]", Str.join("|", new String[] {"a", "b"}));
		// Null prefix and suffix add nothing, while the two-argument form wraps the result in
		// square brackets.
		assertEquals("a;b", Str.join(";", new String[] {"a", "b"}, null, null));
		assertEquals("<>", Str.join(",", Collections.emptyList(), "<", ">"));
		assertEquals("null", Str.join(",", (Object[])null));
		Map<String, Integer> map = new LinkedHashMap<>();
		map.put("w", 3);
		map.put("h", 4);
		assertEquals("?w=3&h=4", Str.join("&", "=", map, "?", ""));
		assertEquals("null", Str.join("&", "=", null, "?", ""));
	}

	@Test
	public void octetUnits()
	{
		assertEquals("1024 ", Str.octetUnits(1024, 3));
		assertEquals("1.50 K", Str.octetUnits(1536, 3));
		// 123456789 / 1048576 is about 117.7, which rounds to 118 at three digits; 1024 itself is
		// left unscaled.
		assertEquals("118 M", Str.octetUnits(123456789, 3));
		assertEquals("2.5 G", Str.octetUnits(5L << 29, 2));
		assertEquals("0 ", Str.octetUnits(0, 3));
	}
}
