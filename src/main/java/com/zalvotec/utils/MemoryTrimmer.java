/*
 * Keeps a registry of weakly held trimmables, asks each of them to free memory at a given level,
 * and retries allocations that fail with OutOfMemoryError. create runs a factory up to four times,
 * calling trim at a higher level after each of the first three failures and rethrowing the fourth.
 * trim walks the registry under activeTrimLock, drops entries whose objects were collected, and
 * requests a GC if any trimmable asks for one. The isLevel helpers sort ComponentCallbacks2 levels
 * into groups.
 */
package com.zalvotec.utils;

import android.content.ComponentCallbacks2;
import android.support.annotation.NonNull;

import com.solvelin.appsupport.runnables.Function;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class MemoryTrimmer {

	public static final boolean DEBUG = false;

	public static final int TRIM_NONE = -1;

	private static final Object activeTrimLock = new Object();
	/**
	 * Holds the level of the trim now running, or TRIM_NONE between trims.
	 */
	private static volatile int activeTrimLevel = TRIM_NONE;

	@Retention(RetentionPolicy.SOURCE)
	public @interface Level {
	}


	public interface MemoryTrimmable {
		/**
		 * @return true if GC should be run after trimming of memory completes
		 */
		boolean trimMemory(@Level int level);
	}


	/**
	 * Weak references let registered objects be collected; add and trim touch the list only while
	 * holding activeTrimLock.
	 */
	@NonNull
	private static List<WeakReference<MemoryTrimmable>> trimmables = new ArrayList<>();

	public static void addTrimmable(MemoryTrimmable trimmable) {
		if (trimmable != null) {
			synchronized (activeTrimLock) {
				trimmables.add(new WeakReference<>(trimmable));
			}
		}
	}

	/**
	 * If func throws three times and then succeeds, trims run at BACKGROUND, MODERATE and COMPLETE
	 * before the fourth call returns its value.
	 */
	public static <T> T create(Function<T> func) {
		int tries = 4;
		for (int i = 1; i <= tries; ++i) {
			try {
				return func.run();
			}
			catch (OutOfMemoryError oome) {
				if (i == 1)
					trim(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
				else if (i == 2)
					trim(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
				else if (i == 3)
					trim(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
				else
					throw oome;
			}
		}
		throw new RuntimeException("Impossible loop escape");
	}

	public static void trim(@Level int level) {
		// Returns early when a trim at the same level is in progress, for example when a
		// trimMemory call leads back into trim(level).
		boolean activeTrimOnCurrentThread = level == activeTrimLevel;
		if (activeTrimOnCurrentThread) {
			return;
		}

		boolean shouldRunGC = false;
		synchronized (activeTrimLock) {
			activeTrimLevel = level;

			// Iterate in reverse order, clear dead references
			for (int i = trimmables.size() - 1; i >= 0; i--) {
				MemoryTrimmable mi = trimmables.get(i).get();
				if (mi != null) {
					if (mi.trimMemory(level))
						shouldRunGC = true;
				} else {
					trimmables.remove(i);
				}
			}

			// The level is reset before the lock is released, so a later trim at the same level is
			// not skipped.
			activeTrimLevel = TRIM_NONE;
		}

		// Run GC?
		if (shouldRunGC) {
			// Only TRIM_MEMORY_COMPLETE takes the Runtime.gc branch; every other level uses
			// System.gc.
			if (isLevelCritical(level))
				Runtime.getRuntime().gc();
			else
				// Soft GC request
				System.gc();
		}
	}

	public static boolean isLevelCritical(@Level int level) {
		return level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE;
	}

	public static boolean isLevelHigh(@Level int level) {
		return level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL || level == ComponentCallbacks2.TRIM_MEMORY_MODERATE;
	}

	public static boolean isLevelMedium(@Level int level) {
		return level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW || level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND;
	}

	public static boolean isLevelLow(@Level int level) {
		return level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE || level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN;
	}

	public static boolean isLevelMediumPlus(@Level int level) {
		return isLevelMedium(level) || isLevelHigh(level) || isLevelCritical(level);
	}

	public static boolean isLevelHighPlus(@Level int level) {
		return isLevelHigh(level) || isLevelCritical(level);
	}


}
