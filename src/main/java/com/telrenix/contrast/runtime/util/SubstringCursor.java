package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.org.apache.commons.lang.StringUtils;

/**
 * Simple class to help find substrings in a sequence.
 *
 */
public class SubstringCursor {

    /**
     * Start offset for the next search, or -1 once exhausted. It is mutable state, so one cursor
     * serves one caller.
     */
    private int position = 0;
    private String source;
    private String target;

    /**
     * @param source The string to be searched.
     * @param target The substring you wish to find in source.
     */
    public SubstringCursor(String source, String target) {
        this.source = source;
        this.target = target;

    }

    /**
     * The index of the next target string in the given 'source' string, if
     * it exists.
     *
     * This method only finds the positions of substrings, without overlap.
     *
     * @return The index of the next matching substring, or -1 if none exists.
     */
    public int nextIndex() {
        if (position == -1) {
            return -1;
        }

        // Case-insensitive search. For example source "abABab" with target "ab" yields 0, 2, 4,
        // then -1.
        int idx = StringUtils.indexOfIgnoreCase(source, target, position);

        // once nothing is found, the cursor stays exhausted
        position = idx == -1 ? -1 : idx + target.length();

        return idx;
    }
}
