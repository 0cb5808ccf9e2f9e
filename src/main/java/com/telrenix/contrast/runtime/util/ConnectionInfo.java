/*
 * Holds a name, location and description as plain mutable strings. Each starts as an empty string
 * rather than null, so a getter returns "" until its setter runs; setters store whatever they get,
 * null included.
 */
package com.telrenix.contrast.runtime.util;

public class ConnectionInfo {

    private String name = "";
    private String location = "";
    private String description = "";

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }

    public String getDescription() { return description; }
    public void setDescription(String d) { description = d; }

}
