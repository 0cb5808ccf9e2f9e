/*
 * Collects stateless static helpers for emptiness and character checks, comma joins of primitive
 * and object arrays, membership tests over String arrays, hex encoding, whitespace-tolerant
 * substring search, abbreviation and yes/no parsing. No state is shared. Methods chain only where
 * one delegates: the join overloads without prefix and postfix call the three-argument forms,
 * isTrue and isFalse call contains, and containsIgnoringWhitespace walks a through
 * matchesAfterWhitespace and nextNonWhitespace. Digest relies on toHex for its hash text.
 */
package com.telrenix.contrast.runtime.util;

import java.util.Collection;

/**
 * Static string helpers. Unless a method says otherwise, its String and array arguments must be
 * non-null or a NullPointerException is thrown.
 */
public class StringUtil {
    
    /**
     * Checks if the String is null or empty.
     *
     * <pre>
     *   StringUtils.isEmpty(null)      = true
     *   StringUtils.isEmpty(&quot;&quot;)        = true
     *   StringUtils.isEmpty(&quot; &quot;)       = false
     *   StringUtils.isEmpty(&quot;bob&quot;)     = false
     *   StringUtils.isEmpty(&quot;  bob  &quot;) = false
     * </pre>
     *
     * @param str the String to check, may be null
     * @return <code>true</code> if the String is null or empty
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
    
    /**
     * Accepts 32 to 127 inclusive, plus LF, tab and CR. Every other control character and all
     * non-ASCII characters return false.
     */
    public static boolean isPrintable(char ch) {
    	if((ch >= (char) 32) && (ch <= (char) 0x7F)) {
    		return true;
    	}
    	if ((ch == (char) 10) || (ch == (char) 9) || (ch == (char) 0xD)) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Puts commas only between elements. An empty array gives just prefix + postfix, e.g. ("[",
     * "]") gives "[]".
     */
    public static String join(double[] array, String prefix, String postfix) {
		// StringBuilder.append(double) prints each value as Double.toString does, so {1, 2.5} with
		// "[" and "]" gives "[1.0,2.5]".
		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		for (int i = 0; i < array.length; i++) {
			sb.append(array[i]);
			if (i != array.length - 1) {
				sb.append(",");
			}
		}
		sb.append(postfix);
		return sb.toString();
	}
    
    /**
     * No space follows each comma, so {1, 2, 3} with "(" and ")" gives "(1,2,3)".
     */
    public static String join(int[] array, String prefix, String postfix) {
		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		for (int i = 0; i < array.length; i++) {
			sb.append(array[i]);
			if (i != array.length - 1) {
				sb.append(",");
			}
		}
		sb.append(postfix);
		return sb.toString();
	}
    
    public static String join(long[] array, String prefix, String postfix) {
		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		for (int i = 0; i < array.length; i++) {
			sb.append(array[i]);
			if (i != array.length - 1) {
				sb.append(",");
			}
		}
		sb.append(postfix);
		return sb.toString();
	}
    
    /**
     * Each float prints as Float.toString would, so 0.1f gives "0.1".
     */
    public static String join(float[] array, String prefix, String postfix) {
		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		for (int i = 0; i < array.length; i++) {
			sb.append(array[i]);
			if (i != array.length - 1) {
				sb.append(",");
			}
		}
		sb.append(postfix);
		return sb.toString();
	}
    
    /**
     * Each short widens to int in append, so (short) -1 prints as "-1".
     */
    public static String join(short[] array, String prefix, String postfix) {
		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		for (int i = 0; i < array.length; i++) {
			sb.append(array[i]);
			if (i != array.length - 1) {
				sb.append(",");
			}
		}
		sb.append(postfix);
		return sb.toString();
	}
    
    /**
     * With empty prefix and postfix, nested arrays lose their brackets, so {{"a","b"},"c"} gives
     * "a,b,c".
     */
    public static String join(Object[] array) {
		return join(array, "", "");
	}
    /**
     * Nested arrays recurse with the same prefix and postfix, so {{"a","b"},"c"} with "[" and "]"
     * gives "[[a,b],c]". A nested primitive array fails the Object[] cast with a
     * ClassCastException.
     */
    public static String join(Object[] array, String prefix, String postfix) {
		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		for (int i = 0; i < array.length; i++) {
			// The null check must come first, since getClass on a null element would throw.
			if(array[i] != null && array[i].getClass().isArray()) {
				sb.append(join((Object[])array[i], prefix, postfix));
			} else if(array[i] instanceof String){
				sb.append(new String((String) array[i]));
			} else {
				// A null element is appended as "null".
				sb.append(array[i]);
			}
			if (i != array.length - 1) {
				sb.append(",");
			}
		}
		sb.append(postfix);
		return sb.toString();
	}
	public static String join(Collection<String> collection) {
		// The collection must be non-null. Each element is joined with no prefix or postfix.
		return join(collection.toArray(ObjectShare.EMPTY_STRING_ARRAY));
	}
	
	/**
	 * Resolves to the String[] overload below, not the Object[] one.
	 */
	public static String join(String[] array) {
		return join(array, "", "");
	}
	public static String join(String[] array, String prefix, String postfix) {
		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		for (int i = 0; i < array.length; i++) {
				// A null element throws a NullPointerException here, unlike join(Object[]).
				sb.append(new String(array[i]));
			if (i != array.length - 1) {
				sb.append(",");
			}
		}
		sb.append(postfix);
		return sb.toString();
	}
	
	/**
	 * Checks if a String array contains a given String
	 * send String array, String will return true if the String array contains
	 * the String, it will be false if not.
	 */
	public static boolean contains(String[] sa, String s){
	    // A null s returns false, but a null element of sa throws.
	    for (String item : sa) {
		if (item.equals(s))
		    return true;
	    }
	    return false;
	}
	
	/**
	 * Two nulls count as equal. One null and one non-null are never equal.
	 */
	public static boolean equalsNullSafe(String s1, String s2) {
		// Checked in this order so that s1.equals is only reached with both values non-null.
		if (s1 == null && s2 == null) {
			return true;
		} else if (s1 != null && s2 == null) {
			return false;
		} else if (s1 == null) {
			return false;
		} else {
			return s1.equals(s2);
		}
	}

	/**
	 * convert byte array to hex
	 */
	public static String toHex(byte[] b) {
		// Every byte yields exactly two characters, so the 20 bytes of a SHA-1 digest give 40.
		StringBuilder toReturnValue = new StringBuilder();

		for (byte element : b) {
			// Only bytes 0 to 15 give a single hex digit and need the leading zero. Negative bytes
			// masked with 255 fall in 128 to 255 and always give two digits, e.g. (byte) 246 gives
			// "f6".
			if (element >= 0 && element <= 15) {
				toReturnValue.append("0");
			}
			toReturnValue.append(Integer.toHexString(element & 255));
		}
		
		return toReturnValue.toString();
	}
	
	

    /**
     * see if s starts with any of the values in parts
     */
    public static boolean startsWithAny(String[] parts, String s){
        // An empty string in parts matches every s.
        for (String string : parts) {
            // Returns at the first prefix found; an empty parts array gives false.
            if(s.startsWith(string)){
                return true;
            }
        }
        return false;
    }
    
    /**
     * same as above but for end with
     */
    public static boolean endsWithAny(String[] parts, String s){
        for (String string : parts) {
            // An empty string in parts matches every s, as with startsWithAny.
            if(s.endsWith(string)){
                return true;
            }
        }
        return false;
    }
    
    /**
     * to see if a string contains any one of a group of other string
     */
    public static boolean containsAny(String s, String[] parts){
        for (String string : parts) {
            // Returns at the first hit. An empty parts gives false, and an empty string in parts
            // always matches.
            if(s.contains(string)){
                return true;
            }
        }
        return false;
    }
    
    /**
     * see if a string a contains b, ignoring any whitespace characters in a
     */
    public static boolean containsIgnoringWhitespace(String a, String b){
    	// Tries each non-whitespace position of a whose character equals b's first, so "sel\nect"
    	// contains "select". b must be non-empty, or charAt(0) throws once such a position is
    	// reached. Whitespace inside b never matches, since a's whitespace is always skipped.
    	final int lena = a.length();
        for (int i = 0; i < lena; i++) {
			char atoCompare = a.charAt(i);
			if ( (atoCompare != ' ') && (atoCompare != '\r') && (atoCompare != '\n') && (atoCompare != '\t') ){
				// A failed try simply moves on to the next start, so the search may cost time
				// proportional to a's length times b's.
				if(atoCompare == b.charAt(0)){
					if(matchesAfterWhitespace(a, i+1, b)){
					    return true;
				        }
				}
			}
		} 
        return false;
    }
    
    private static boolean matchesAfterWhitespace(String a, int start, String b){
        //jj is b's pointer
        int astart = start;
        // Starts at 1 because the caller has already matched b's first character.
        for(int jj =1; jj < b.length(); ++jj){
            // Whitespace in a may sit between any two matched characters of b. Running out of a
            // before b is done means no match.
            astart = nextNonWhitespace(a, astart);
            if(astart == -1){
                return false;
            }
            if(b.charAt(jj) == a.charAt(astart)){
                astart++;
            }else{
                return false;
            }
        }
        return true;
    }
    
    private static int nextNonWhitespace(String s, int start){
        // Uses Character.isWhitespace, a wider set than the four characters the caller tests for
        // its first match.
        for(int j = start, len = s.length(); j < len; j++){
            char c = s.charAt(j);
            if(!Character.isWhitespace(c)){
                return j;
            }
        }
        return -1;
    }


    public static void printHexSample(String[] args){
        // Prints "00f63c070f": 0, 7 and 15 get padded, and 246 is masked from its negative byte
        // value.
        byte b[] = {0, (byte) 246, (byte) 60, 7, 15};
        System.out.println(toHex(b));
        
    }
    
    /**
     * Checks that every string in b equals some string in a. An empty b gives true, and elements
     * of a must be non-null.
     */
    public static boolean containsAll(String[] a, String[] b){
        // The inner loop keeps scanning after a hit; only a miss ends the outer loop early.
        // Duplicates in b are each checked.
        for (String string : b) {
            boolean contains = false;
            for (String string2 : a) {
                if (string2.equals(string)) {
                    contains = true;
                }
            }
            if(!contains){
                return false;
            }
        }
        return true;
    }
    
    /**
     *  Return true if string a contains string b, ignoring case
     */
    public static boolean containsIgnoreCase(String a, String b){
    	// Lowercases both strings in the default locale before comparing.
    	return a.toLowerCase().contains(b.toLowerCase());
    	
    }

    /**
     * Abbreviates a String by returning a maximum
     * number of characters from the start and then from the end,
     * joined by "...". Line breaks and whitespace are replaced by spaces.
     */
    public static String abbreviate(final CharSequence str, final int maxSize) {
        // A null or empty input gives "" whatever maxSize is.
        if (str == null || str.length() == 0) {
            return "";
        }
        
        // CR and LF become spaces before the length check, so even a short string comes back with
        // line breaks flattened.
        String tmp = new String(str.toString()).replace('\r',' ').replace('\n',' ');
        if (tmp.length() <= maxSize) {
            return tmp.toString();
        }
        StringBuilder strBuilder = new StringBuilder();
        // Keeps maxSize / 2 characters from each end. For example, "abcdefghij" with maxSize 4
        // gives "ab...ij". The "..." makes the result longer than maxSize, and a maxSize below 2
        // leaves just "...".
        int appendSize = maxSize / 2;
        int i = 0;
        // An odd maxSize rounds down, so 5 keeps two characters at each end, just as 4 does.
        for (i = 0; i < appendSize; i++) {
            strBuilder.append(tmp.charAt(i));
        }
        strBuilder.append("...");
        // Starts appendSize characters before the end, so the tail is the last maxSize / 2
        // characters.
        for (i = tmp.length() - appendSize; i < tmp.length(); i++) {
            strBuilder.append(tmp.charAt(i));
        }
        // Catches tabs and other whitespace that came from the kept ends.
        return strBuilder.toString().replaceAll("\\s"," ");
    }

    /**
     * Strings treated as false.
     */
    private static final String[] FALSE_VALUES = { "no", "NO", "false", "FALSE", "off", "OFF"};    
    
    /**
     * Matching is exact and case-sensitive over the listed spellings only, so "False" or " no"
     * give false.
     */
    public static boolean isFalse(String string) {
	// A null string gives false.
	return contains(FALSE_VALUES, string);
    }
    
    /**
     * Strings treated as true.
     */
    private static final String[] TRUE_VALUES = { "yes", "YES", "true", "TRUE", "on", "ON"};    
    
    /**
     * A string in neither list, such as "1" or "maybe", makes both isTrue and isFalse return
     * false.
     */
    public static boolean isTrue(String string) {
	return contains(TRUE_VALUES, string);
    }

    
    /**
     * Both arrays must be non-null. Arrays of different lengths return false before any element is
     * read.
     */
    public static boolean arrayEquals(char[] ca, char[] cb) {
	if(ca.length != cb.length) {
	    return false;
	}
	
	// Compares from the last index down; the result is the same as a forward scan.
	for(int i = ca.length-1; i >= 0; i--) {
	    if(ca[i] != cb[i]) {
		return false;
	    }
	}
	return true;
    }


    
    /**
     * Simple test for integer
     */
	public static boolean isInteger(String s) {
		// Follows Integer.parseInt's rules: "-7" and "+7" pass, while null, "", "1.0" and
		// "2147483648", which exceeds the int range, fail.
		try { 
			Integer.parseInt(s); 
		} catch(Exception e) { 
			return false; 
		}
		return true;
	}
    
	/**
	 * Returns the number of times <code>c</code> appears in the
	 * <code>subject</code> string, within the interval
	 * <code>[start, end)</code>.
	 */
	public static int countChar(String subject, char c, int start, int end) {
		// For example, countChar("banana", 'a', 1, 4) looks at "ana" and returns 2.
		int count = 0;
		// end is clamped to the subject length, so an end past it is allowed. A start >= end gives
		// 0, and a negative start throws.
		for (int i = start, n = subject.length(); i < end && i < n; i++) {
			if (subject.charAt(i) == c)
				count++;
		}
		return count;
	}
}
