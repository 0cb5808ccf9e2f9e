/*
 * Mutable holder for one cache observation (source type, header name, value) that is later
 * serialized to JSON. It has no equals or hashCode, so a HashSet keeps equal-looking entries
 * apart.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.caching;

public class CacheHeaderEntry {
    String type, name, value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
