package com.zalvotec.utils.files;

/**
 * Case sensitivity of file name comparisons, handed on to Commons IO's IOCase.
 */
public enum IOCase {
	SENSITIVE(org.apache.commons.io.IOCase.SENSITIVE),
	INSENSITIVE(org.apache.commons.io.IOCase.INSENSITIVE);

	final org.apache.commons.io.IOCase commonsIOCase;

	IOCase(org.apache.commons.io.IOCase commonsIOCase) {
		this.commonsIOCase = commonsIOCase;
	}
}
