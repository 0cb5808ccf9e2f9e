package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.runtime.model.InvalidTagRangeException;
import com.telrenix.contrast.runtime.model.TagRange;
import com.telrenix.contrast.runtime.model.TagRanges;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ListParser {

	/**
	 * Tokens holding any other character, such as a space or '.', are dropped whole rather than
	 * cleaned. This is why ".T" vanishes in the example below.
	 */
	private static final String ALLOWED_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+_:?/<>=";

	
    /**
     * An entry starting with "-" removes the rest of it from the set, an empty entry is skipped,
     * and any other entry is added. A null or empty array leaves the set unchanged.
     */
    public static void applyArrayEntries(Set<String> currentValue, String[] extractedValues){
        if(extractedValues == null || extractedValues.length == 0){
            return;
        }
        for (String item : extractedValues) {
            if (item.startsWith("-")) {
                currentValue.remove(item.substring(1));
            } else if (item.length() > 0) {
                currentValue.add(item);
            }
        }
    }
	
    /**
     * Same rules as applyArrayEntries, taking the entries from a set.
     */
    public static void applySetEntries(Set<String> currentValue, Set<String> extractedValues) {
        if (extractedValues == null || extractedValues.size() == 0) {
            return;
        }
        for (String item : extractedValues) {
            if (item.startsWith("-")) {
                currentValue.remove(item.substring(1));
            } else if (item.length() > 0) {
                currentValue.add(item);
            }
        }
    }

	/**
	 * Parses a list containing identifiers for a tag into a list of strings. For example:
	 * <p><code>Ac,b, .T,e,fg</code></p>
	 * <pre>
	 * Ac
	 * b
	 * e
	 * fg
	 * </pre>
	 */
	public static String[] splitList(String listString){
		if (StringUtil.isEmpty(listString)) {
			return ObjectShare.EMPTY_STRING_ARRAY;
		}
		// String.split drops trailing empty pieces; other empty or invalid pieces are filtered
		// below.
		String[] splitString = listString.split(",");
		List<String> list = new ArrayList<String>();
		for (String string : splitString) {
			String trimmed = string.trim();
			if (isValidToken(trimmed)) {
				list.add(trimmed);
			}
		}
		return list.toArray(ObjectShare.EMPTY_STRING_ARRAY);
	}

	/**
	 * Parses a comma-separated list containing identifiers for a tag into a list of TagRange.
	 * 
	 * @param length - the length of the string to be tagged.
	 */
	public static TagRanges parseTagRanges(String listString, int length) throws InvalidTagRangeException {
		TagRanges result = new TagRanges();
		// don't tag 0 length strings
		if (length <= 0) {
			return result;
		}
		
		if (StringUtil.isEmpty(listString)) {
			return result;
		}
		
		String[] splitString = listString.split(",");
		for (String string : splitString) {
			String trimmed = string.trim();
			if (isValidToken(trimmed)) {
				// Every valid token tags the whole string. "a, b" with length 5 gives two ranges,
				// each covering characters 0 to 5.
				result.add(new TagRange(0, length, trimmed));
			}
		}
		return result;
	}

	/**
	 * Parses a comma-separated list into a string array. For example,
	 * <p>String1,Another2, One With Spaces , Another Space </p>
	 * <pre>
	 * String1
	 * Another2
	 *  One With Spaces 
	 *  Another Space 
	 * </pre>
	 * 
	 * @return The given string split on commas
	 */
	public static String[] splitCsv(String csv) {
		if (StringUtil.isEmpty(csv)) {
			return ObjectShare.EMPTY_STRING_ARRAY;
		}
		// Pieces are not trimmed, so surrounding spaces survive as shown above.
		return csv.split(",");
	}
	
	private static boolean isValidToken(String token){
		if (token.length() == 0) {
			return false;
		}
		for (int i = 0; i < token.trim().length(); i++) {
			if (ALLOWED_CHARS.indexOf(token.charAt(i)) == -1) {
				return false;
			}
		}
		return true;
	}
	
}
