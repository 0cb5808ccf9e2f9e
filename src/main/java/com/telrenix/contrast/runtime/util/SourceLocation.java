/*
 * Immutable file name and line pair with no checks, so the file name may be null when an SMAP
 * entry names an unlisted file id.
 */
package com.telrenix.contrast.runtime.util;

/**
 * A line in a user's source file.
 */
public class SourceLocation {

	private final String fileName;
	private final int lineNumber;

	public SourceLocation(String fileName, int lineNumber) {
		this.fileName = fileName;
		this.lineNumber = lineNumber;
	}

	public String getFileName() {
		return fileName;
	}

	public int getLineNumber() {
		return lineNumber;
	}
}
