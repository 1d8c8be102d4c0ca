package com.zalvotec.utils.files;

import com.zalvotec.helpers.Str;

/**
 * File name helpers: wildcard matching (by Commons IO) and safe file names.
 */
public class FilenameUtils {
	/** Matches a file name against a pattern where '*' stands for any characters and '?' for one. */
	public static boolean wildcardMatch(String filename, String wildcardMatcher, IOCase caseSensitivity) {
		return org.apache.commons.io.FilenameUtils.wildcardMatch(filename, wildcardMatcher, caseSensitivity.commonsIOCase);
	}

	public static String toFileSystemSafeName(String name) {
		return Str.getSafeFilename(name);
	}
}
