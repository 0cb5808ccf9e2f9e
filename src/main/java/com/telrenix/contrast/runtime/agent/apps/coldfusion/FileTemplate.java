/*
 * Holds one template's path, line count and covered lines, and encodes coverage as decimal
 * BigInteger masks. addTemplate calls markCovered and markDirty; addFile sets the relative path
 * and line count. Both masks return "-1" until the template is dirty and are sized by lineCount,
 * so lines beyond it are left out.
 */
package com.telrenix.contrast.runtime.agent.apps.coldfusion;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.util.Digests;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

public class FileTemplate {

	private String path;
	private String relativePath;
	/**
	 * Null until setAllLines is called; the missed mask then has no bits set.
	 */
	private Set<Integer> allLines;
	private Set<Integer> coveredLines = new HashSet<Integer>();
	private boolean dirty = false;
	private int lineCount;
	private String hash;
	private static final String NO_COVERAGE = "-1";

	public boolean isDirty() {
		return dirty;
	}

	public void markDirty() {
		this.dirty = true;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public Set<Integer> getAllLines() {
		return allLines;
	}

	public void setAllLines(Set<Integer> all_lines) {
		this.allLines = all_lines;
	}

	public Set<Integer> getCoveredLines() {
		return coveredLines;
	}

	public void setCoveredLines(Set<Integer> covered_lines) {
		this.coveredLines = covered_lines;
	}

	public int getLineCount() {
		return lineCount;
	}

	public void setLineCount(int lineCount) {
		this.lineCount = lineCount;
	}

	public long getLastModified() {
		return new File(path).lastModified();
	}

	/**
	 * Cached after the first successful MD5; on an IOException it stays null and the next call
	 * retries.
	 */
	public String getHash() {
		if (hash == null) {
			try {
				hash = computeHash();
			} catch (IOException ex) {
				LOG.error("Problem hasing file contents", ex);
			}
		}
		return hash;
	}

	private String computeHash() throws IOException {
		return Digests.fileMd5(path);
	}

	public byte[] getContent() {
		try {
			return readContent();
		} catch (IOException ex) {
			LOG.error("Problem getting file content", ex);
			// An unreadable file yields an empty array rather than an exception.
			return new byte[0];
		}
	}

	private byte[] readContent() throws IOException {
		return FileUtils.readFileToByteArray(new File(path));
	}

	public boolean markCovered(int lineNumber) {
		return coveredLines.add(lineNumber);
	}

	public String getCoveredMask() {
		if (!dirty) {
			return NO_COVERAGE;
		}
		int size = getLineCount();
		// A leading 1 keeps the mask length equal to lineCount+1 bits; line i lands at bit
		// lineCount-i. With lineCount 3 and covered {1,3}: 1, 11, 110, 1101 gives "13".
		BigInteger mask = BigInteger.ONE;
		for (int i = 1; i <= size; i++) {
			mask = mask.shiftLeft(1);
			if (coveredLines != null && coveredLines.contains(i)) {
				mask = mask.or(BigInteger.ONE);
			}
		}
		return String.valueOf(mask);
	}

	public String getMissedMask() {
		if (!dirty) {
			return NO_COVERAGE;
		}
		int size = getLineCount();
		// Marks lines in allLines but not covered; with lineCount 3, allLines {1,2,3}, covered
		// {1,3}: 1, 10, 101, 1010 gives "10".
		BigInteger mask = BigInteger.ONE;
		for (int i = 1; i <= size; i++) {
			mask = mask.shiftLeft(1);
			if (allLines != null && allLines.contains(i) && !coveredLines.contains(i)) {
				mask = mask.or(BigInteger.ONE);
			}
		}
		return String.valueOf(mask);
	}

	private static final Logger LOG = Logger.getLogger(FileTemplate.class);
}
