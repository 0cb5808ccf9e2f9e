/*
 * Plain data holder for a method group: an id, a name, tags and the list of MethodPattern entries,
 * set and read only through the accessors.
 */
package com.telrenix.contrast.runtime.policy;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

import java.util.List;

@DontObfuscate
public class MethodGroup {

	String id;
	String name;
	String[] tags;
	List<MethodPattern> methods;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String[] getTags() {
		return tags;
	}
	public void setTags(String[] tags) {
		this.tags = tags;
	}
	public List<MethodPattern> getMethods() {
		return methods;
	}
	/**
	 * Stores the given list without copying it, so later changes to that list show through
	 * getMethods.
	 */
	public void setMethodGroup(List<MethodPattern> methods) {
		this.methods = methods;
	}
}
