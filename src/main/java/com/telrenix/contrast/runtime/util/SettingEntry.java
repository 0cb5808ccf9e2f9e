/*
 * Mutable key/value setting with an on/off flag. Key and value start as null and the flag starts
 * false until their setters are called.
 */
package com.telrenix.contrast.runtime.util;

/**
 *
 * Key/value setting with an enabled flag.
 *
 */
public class SettingEntry {


    private String key;
    private String value;
    private boolean enabled = false;


    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
