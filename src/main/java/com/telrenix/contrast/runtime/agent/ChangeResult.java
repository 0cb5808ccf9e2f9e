/*
 * A mutable record that adapters fill while one class is transformed and that is read afterwards:
 * names and change descriptions are appended in call order, and the changed flag, once set, is
 * never cleared.
 */
package com.telrenix.contrast.runtime.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * The change record of one class being transformed: the adapters that looked at it, a
 * description of each change they made, and whether any change was made at all.
 */
public class ChangeResult {

	private boolean changed;
	private List<String> adapters = new ArrayList<String>();
	private List<String> changeDescriptions = new ArrayList<String>();

	/** Marks the class as modified, so the transformer returns the new bytecode. */
	public void changed() {
		this.changed = true;
	}

	public boolean didChange() {
		return changed;
	}

	public void addAdapter(String name) {
		adapters.add(name);
	}

	public void addChange(String description) {
		changeDescriptions.add(description);
	}

	/**
	 * Both getters return the live lists, not copies, so callers see later additions and can alter
	 * the lists.
	 */
	public List<String> getAdapters() {
		return adapters;
	}

	public List<String> getChangeDescriptions() {
		return changeDescriptions;
	}
}
