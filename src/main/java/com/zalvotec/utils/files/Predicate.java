package com.zalvotec.utils.files;

/**
 * A yes/no test on a value, such as a file filter.
 */
public interface Predicate<T> {
	boolean apply(T input);
}
