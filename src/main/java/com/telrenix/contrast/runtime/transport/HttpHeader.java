/*
 * Holds one mutable name/value pair used as an HTTP header; equality and hashing use both fields,
 * so headers can be stored in hash-based sets.
 */
package com.telrenix.contrast.runtime.transport;

/**
 * HTTP Header used in sending HttpRequest and HttpResponse data
 */
public class HttpHeader {
    String name;
    String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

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

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof HttpHeader)) {
            return false;
        }
        // Equality is decided by name and value.
        HttpHeader other = (HttpHeader) o;
        return (name == null ? other.name == null : name.equals(other.name))
                && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode() {
        // XOR of the two hashes, with 0 for a null field, stays consistent with equals; because
        // both fields are mutable, changing a header after adding it to a HashSet leaves it filed
        // under its old hash.
        return ((name != null) ? name.hashCode() : 0) ^ ((value != null) ? value.hashCode() : 0);
    }
}
