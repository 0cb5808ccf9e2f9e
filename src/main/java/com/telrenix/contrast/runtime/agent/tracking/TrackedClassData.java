/*
 * Holder pairing a class name with its bytes before and after instrumentation; each field stays
 * null until set.
 */
package com.telrenix.contrast.runtime.agent.tracking;

/**
 * Holds a class name together with its original and instrumented bytes.
 */
public class TrackedClassData {
	
	private String name;
	
	/**
	 * Arrays are stored and returned by reference, without copying.
	 */
	private byte[] originalBytes;
	
	private byte[] instrumentedBytes;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getOriginalBytes() {
		return originalBytes;
	}

	public void setOriginalBytes(byte[] originalBytes) {
		this.originalBytes = originalBytes;
	}

	public byte[] getInstrumentedBytes() {
		return instrumentedBytes;
	}

	public void setInstrumentedBytes(byte[] instrumentedBytes) {
		this.instrumentedBytes = instrumentedBytes;
	}

}
