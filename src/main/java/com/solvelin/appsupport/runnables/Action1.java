package com.solvelin.appsupport.runnables;

/** A one-argument action. */
public interface Action1<T> {
	void call(T arg);
}
