/*
 * Response watcher that judges the form tags FormTagWatcher hands it. A form counts as vulnerable
 * unless it carries an autocomplete attribute whose value does not start with on, true or yes.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.autocomplete;

import com.telrenix.contrast.org.apache.commons.lang.StringUtils;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.policy.rules.providers.FormTagWatcher;

class AutocompleteWatcher extends FormTagWatcher {

    /**
     * Manual harness that feeds one sample chunk containing a form tag to onChunkReceived.
     */
    @SuppressWarnings("unused")
    public static void main(String[] args) {
        String str = "abcdef<form method=POST>ghijklm</form>";
        AutocompleteWatcher aw = new AutocompleteWatcher();
        aw.onChunkReceived(str);
    }
    
    @Override
    protected String getRuleId() {
        return "autocomplete-missing";
    }

    @Override
    protected boolean isVulnerableForm(String formTag) {
        int idx = StringUtils.indexOfIgnoreCase(formTag, AUTOCOMPLETE_ATTRIBUTE);
        if (idx != -1) {
            // Adding the 13 characters of "autocomplete=" to idx points at the first character of
            // the value. For example, autocomplete="off" skips the quote, matches no enabled value
            // and returns false.
            if (!isAutocompleteEnabled(formTag, idx + AUTOCOMPLETE_ATTRIBUTE.length())) {
                return false;
            }
        }
        logger7.debug("Detected form without autocomplete: {}", formTag);
        // A form with no attribute, or with an enabled value, reaches this line.
        return true;
    }

    boolean isAutocompleteEnabled(String tag, int valueStartIdx) {
        char ch = tag.charAt(valueStartIdx);
        if (ch == '\"' || ch == '\'') {
            valueStartIdx++;
        } else if (Character.isWhitespace(tag.charAt(valueStartIdx))) {
            // whitespace after autocomplete= without a value means enable
            return true;
        }

        for (String enabledValue : ENABLED_VALUES) {
            // Case-insensitive prefix match, so "Yes", and "on" followed by a closing quote, both
            // count as enabled.
            if (enabledValue.regionMatches(true, 0, tag, valueStartIdx, enabledValue.length())) {
                return true;
            }
        }

        return false;
    }

    private static final String[] ENABLED_VALUES = new String[] {
        "on",
        "true",
        "yes",
    };

    private static final String AUTOCOMPLETE_ATTRIBUTE = "autocomplete=";
    private static final Logger logger7 = LoggerFactory.getLogger(AutocompleteWatcher.class);

}
