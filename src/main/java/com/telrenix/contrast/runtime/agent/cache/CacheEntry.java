/*
 * Holds one cache record as CacheStore parses and writes it: a content-hash key, optional raw data
 * bytes, a value string and a label string.
 */
package com.telrenix.contrast.runtime.agent.cache;

import java.io.Serializable;

public class CacheEntry implements CacheValue, Serializable {
	private String label;
	private String value;
	private byte[] data = null;
	/**
	 * Set by parseRecord only when the data field is non-empty; appendRecord writes the data and
	 * label fields only when this is true.
	 */
	private boolean dataPresent = false;
	private String key;
	
	public boolean isDataPresent() {
		return dataPresent;
	}

	public void setDataPresent(boolean dataPresent) {
		this.dataPresent = dataPresent;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Always false, so no entry counts as expired.
	 */
	public boolean isExpired() {
		return false;
	}

}
