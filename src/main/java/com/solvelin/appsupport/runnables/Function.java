package com.solvelin.appsupport.runnables;

/** A supplier of a result. */
public interface Function<R> {
	R run();
}
