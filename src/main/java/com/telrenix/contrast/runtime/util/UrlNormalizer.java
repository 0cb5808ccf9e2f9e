package com.telrenix.contrast.runtime.util;

import java.util.regex.Pattern;

/**
 *
 * URL normalization utilities.
 *
 *
 */
public class UrlNormalizer {

    private static final Pattern NUMERIC_SEGMENT_PATTERN = Pattern.compile("(?<=/)(\\d+)(?=/)");
    private static final Pattern TRAILING_NUMERIC_PATTERN = Pattern.compile(".*/[\\d]+$"); // trailing number in url path
    private static final String PLACEHOLDER = "{n}";

    /**
     * Replaces numeric path segments with {n} after cutting anything from the first ';' or '?'.
     * For example "/users/123/orders/45?x=1" becomes "/users/{n}/orders/{n}".
     */
    public static String normalizeUrlPath(String url) {

        int p = url.indexOf(';');
        if (p != -1) {
            url = url.substring(0, p);
        }
        p = url.indexOf('?');
        if (p != -1) {
            url = url.substring(0, p);
        }

        // First: change every /123/ to /{n}/, also where two such segments share a slash
        String newUrl = NUMERIC_SEGMENT_PATTERN.matcher(url).replaceAll(PLACEHOLDER);

        // Next: change /123 at the end of the url to /{n}
        if (TRAILING_NUMERIC_PATTERN.matcher(newUrl).matches()) {
            String basePath = newUrl.substring(0, newUrl.lastIndexOf("/") + 1);
            newUrl = basePath + PLACEHOLDER;
        }

        // Whitespace is trimmed only after all replacements, so trailing spaces block the
        // trailing-number match above.
        return newUrl.trim();
    }
}
