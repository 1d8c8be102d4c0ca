/*
 * Tests MemoryTrimmer's static registry. create retries a factory after OutOfMemoryError, trimming
 * registered trimmables at rising levels between tries. trim calls each trimmable once, newest
 * first, even when a trimmable calls trim again from inside.
 */
package com.zalvotec.utils;

import android.content.ComponentCallbacks2;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.content.ComponentCallbacks2.*;
import static org.junit.Assert.*;

public class MemoryTrimmerTest
{
	private final List<String> trims = new ArrayList<>();
	private int calls;

	private MemoryTrimmer.MemoryTrimmable trimmable(String name)
	{
		return level -> {
			trims.add(name + level);
			// Re-entering trim here checks that nested calls don't invoke the trimmables again;
			// the expected lists hold one entry per outer trim.
			MemoryTrimmer.trim(level);
			return false;
		};
	}

	@Test
	public void createRetriesAfterTrimmingHarder()
	{
		MemoryTrimmer.MemoryTrimmable t = trimmable("");
		MemoryTrimmer.addTrimmable(t);
		// Calls 1 and 2 fail, so trimming runs at BACKGROUND and then MODERATE, and call 3
		// returns.
		assertEquals("ok", MemoryTrimmer.create(() -> {
			if (++calls < 3)
				throw new OutOfMemoryError();
			return "ok";
		}));
		assertEquals(Arrays.asList("" + TRIM_MEMORY_BACKGROUND, "" + TRIM_MEMORY_MODERATE), trims);

		trims.clear();
		calls = 0;
		assertThrows(OutOfMemoryError.class, () -> MemoryTrimmer.create(() -> {
			calls++;
			throw new OutOfMemoryError();
		}));
		// Four tries with three trims between them, after which the error reaches the caller.
		assertEquals(4, calls);
		assertEquals(Arrays.asList("" + TRIM_MEMORY_BACKGROUND, "" + TRIM_MEMORY_MODERATE, "" + TRIM_MEMORY_COMPLETE), trims);
	}

	@Test
	public void trimCallsEachOnceNewestFirstAndClassifiesLevels()
	{
		MemoryTrimmer.MemoryTrimmable a = trimmable("a"), b = trimmable("b");
		MemoryTrimmer.addTrimmable(a);
		MemoryTrimmer.addTrimmable(b);
		MemoryTrimmer.trim(TRIM_MEMORY_UI_HIDDEN);
		assertEquals(Arrays.asList("b20", "a20"), trims);

		int[] levels = {TRIM_MEMORY_RUNNING_MODERATE, TRIM_MEMORY_UI_HIDDEN, TRIM_MEMORY_RUNNING_LOW, TRIM_MEMORY_BACKGROUND,
				TRIM_MEMORY_RUNNING_CRITICAL, TRIM_MEMORY_MODERATE, TRIM_MEMORY_COMPLETE};
		StringBuilder kinds = new StringBuilder();
		for (int level : levels)
			kinds.append(MemoryTrimmer.isLevelLow(level) ? "L" : MemoryTrimmer.isLevelMedium(level) ? "M"
					: MemoryTrimmer.isLevelHigh(level) ? "H" : MemoryTrimmer.isLevelCritical(level) ? "C" : "?")
					.append(MemoryTrimmer.isLevelMediumPlus(level) ? "+" : "").append(MemoryTrimmer.isLevelHighPlus(level) ? "+" : "");
		// RUNNING_MODERATE and UI_HIDDEN read as low, RUNNING_LOW and BACKGROUND as medium-plus,
		// and RUNNING_CRITICAL and MODERATE as high with both plus flags. COMPLETE reads as
		// critical with both.
		assertEquals("LLM+M+H++H++C++", kinds.toString());
	}
}
