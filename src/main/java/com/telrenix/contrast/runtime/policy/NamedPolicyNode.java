/*
 * Holds a plain name/value string pair on top of PolicyNode's policy, inheritable flag and
 * dont-inherit list, with accessors only.
 */
package com.telrenix.contrast.runtime.policy;

/**
 * Policy node holding a name and a value.
 *
 */
public class NamedPolicyNode extends PolicyNode {

    String name;
    
    String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
