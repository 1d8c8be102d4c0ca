package com.solvelin.appsupport.runnables;

/** A one-argument callback. */
public interface Runnable1<T> {
	void run(T arg);
}
