/*
 * Wraps the commons-lang XML escaper as one static call that holds no state and differs from the
 * library only in turning null into an empty string.
 */
package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.org.apache.commons.lang.StringEscapeUtils;

/**
 * Escapes text for XML element content and double-quoted attribute values.
 */
public class HtmlEscaper {

    /**
     * Escapes &amp; &lt; &gt; &quot; and &apos; (non-ASCII characters become numeric
     * references). Null gives "", since several callers pass values that may be null.
     */
    public static String escape(String s) {
        return s == null ? "" : StringEscapeUtils.escapeXml(s);
    }
}
