package com.zalvotec.helpers;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public class Str
{
	public static boolean eq(String string1, String string2) {
		// Null-safe equality: two nulls are equal, and a null never equals a non-null value.
		return string1 != null ? string1.equals(string2) : string2 == null;
	}

	/** Adds a file/folder name to a dir path. */
	public static String getPath(String dirPath, String subFile)
	{
		// Adds a slash only when dirPath lacks one, so "a/" and "a" both give "a/b"; a null
		// dirPath throws.
		return (dirPath.endsWith("/") ? dirPath : dirPath + "/") + subFile;
	}

	public static String getFileNameNoExt(String fileName)
	{
		// Uses the last dot, so "x.tar.gz" gives "x.tar"; a name with no dot is returned
		// unchanged.
		int dotPos = fileName.lastIndexOf(".");
		if(dotPos > -1)
			return fileName.substring(0, dotPos);
		return fileName;
	}

	/** Combines multiple values separating each value with the specified separator. */
	public static <T> String join(String separator, T[] vals) {
		// A null array reaches the Iterable overload as null, which returns the text "null".
		return join(separator, vals != null ? Arrays.asList(vals) : null, "[", "]");
	}
	/** Combines multiple values separating each value with the specified separator, with a prefix and a postfix. */
	public static <T> String join(String separator, T[] vals, String pre, String post) {
		return join(separator, vals != null ? Arrays.asList(vals) : null, pre, post);
	}

	/** Combines multiple values separating each value with ", ". */
	public static String join(Iterable<?> vals) {
		return join(", ", vals, "[", "]");
	}
	/** Combines multiple values separating each value with the specified separator. */
	public static String join(String separator, Iterable<?> vals) {
		return join(separator, vals, "[", "]");
	}
	/** Combines multiple values separating each value with the specified separator, with a prefix and a postfix. */
	public static String join(String glue, Iterable<?> list, String pre, String post) {
		// Returns the text "null" rather than throwing; an empty list gives just pre + post, e.g.
		// "[]".
		if(list == null)
			return "null";
		int cnt = 0;
		StringBuilder sb = new StringBuilder();
		if(pre != null)
			sb.append(pre);
		for(Object o : list) {
			// Puts the separator before every element except the first, so no separator trails.
			if(cnt++ > 0)
				sb.append(glue);
			sb.append(o);
		}
		if(post != null)
			sb.append(post);
		return sb.toString();
	}
	public static String join(String glue, String keyValueGlue, Map<?,?> map, String pre, String post) {
		if(map == null)
			return "null";
		int cnt = 0;
		StringBuilder sb = new StringBuilder();
		// Unlike the Iterable overload, a null pre or post is appended as the text "null".
		sb.append(pre);
		for(Map.Entry<?,?> entry : map.entrySet()) {
			if(cnt++ > 0)
				sb.append(glue);
			sb.append(entry.getKey()).append(keyValueGlue).append(entry.getValue());
		}
		sb.append(post);
		return sb.toString();
	}

	public static String progress(float step, float max) {
		// Float division: a max of zero gives NaN or Infinity, and Math.round turns those into 0
		// or Integer.MAX_VALUE.
		return Math.round(100f * step / max) + "%";
	}

	public static String capitalize(String string) {
		if(string == null || string.length() == 0)
			return "";
		char ch = string.charAt(0);
		if (!Character.isUpperCase(ch)) {
			ch = Character.toUpperCase(ch);
			return ch + string.substring(1);
		}
		else {
			return string;
		}
	}

	/** Returns the given number in Kilo, Mega etc. units  */
	public static String octetUnits(long octets, int precision) {
		float val = octets;
		String measure = "";
		int k = 1024;
		// Divides only while strictly above 1024, so exactly 1024 stays "1024 " with no unit.
		if(val > k) {
			val /= k;
			measure = "K";
		}
		if(val > k) {
			val /= k;
			measure = "M";
		}
		if(val > k) {
			val /= k;
			measure = "G";
		}
		// leave only "precision" digits for displaying
		return Num.round(val, Math.max(precision - (int)Math.log10(val) - 1, 0)) + " " + measure;
	}

	/** Checks if a String is null or its length is zero.
	 * @param string String to check
	 * @return true if string is null or it's length is zero */
	public static boolean isEmpty(CharSequence string) {
		return string == null || string.length() == 0;
	}

	/** Checks if all chars in the String are whitespaces. */
	public static boolean isWhitespace(CharSequence string)
	{
		if(isEmpty(string))
			return true;
		int len = string.length();
		for(int i=0; i<len; i++)
			if(!Character.isWhitespace(string.charAt(i)))
				return false;
		return true;
	}

	/** A safe (no reserved chars) filename. */
	public static String getSafeFilename(String filename)
	{
		// Replaces each of ? \ / : | < > * with a space, keeping the length.
		return filename.replaceAll("[\\?\\\\/:|<>\\*]", " ");
	}

	public static String format(String format, Object... args)
	{
		// A fixed locale keeps decimal separators and digits the same on every device.
		return String.format(Locale.ENGLISH, format, args);
	}
}
