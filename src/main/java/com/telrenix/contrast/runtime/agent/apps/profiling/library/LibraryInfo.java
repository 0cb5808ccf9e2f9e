/*
 * Holds the statistics for one library jar. JarAnalyzer.analyzeJar fills the hash, dates, class
 * and line counts and manifest through the setters. ProfiledApplication.matchLibrary appends each
 * class loaded from the jar to usedClasses, and getUpdateXML serializes every entry through toXml.
 * Fields start at null or zero, so an entry the analyzer never filled renders those defaults.
 */
package com.telrenix.contrast.runtime.agent.apps.profiling.library;

import com.telrenix.contrast.runtime.util.HtmlEscaper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class holds information about libraries that are bundled within web-apps.
 */
public class LibraryInfo {

	/**
	 * Holds the hex SHA-1 of the jar file, or "ERROR" when computeSha1 failed.
	 */
	private String sha1 = null;

	private String fileName = null;

	/**
	 * Every addUsedClass call appends, so a class reported twice is counted twice in
	 * used-class-count.
	 */
	private List<String> usedClasses = new ArrayList<String>();
	private int linesOfCode = 0;
	/**
	 * Holds the newest modification time among the jar's entries, while externalDate is the jar
	 * file's own last-modified time; both are in epoch milliseconds and stay 0 when unknown.
	 */
	private long internalDate = 0;
	private long externalDate = 0;
	private Map<?, ?> manifest = null;
	private int classCount = 0;

	private URL location = null;

	public String getSha1() {
		return sha1;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setSha1(String sha1) {
		this.sha1 = sha1;
	}

	public List<String> getUsedClasses() {
		return usedClasses;
	}

	public int getLinesOfCode() {
		return linesOfCode;
	}

	public void setLinesOfCode(int linesOfCode) {
		this.linesOfCode = linesOfCode;
	}

	public long getInternalDate() {
		return internalDate;
	}

	public void setInternalDate(long internalDate) {
		this.internalDate = internalDate;
	}

	public long getExternalDate() {
		return externalDate;
	}

	public void setExternalDate(long externalDate) {
		this.externalDate = externalDate;
	}

	public Map<?, ?> getManifest() {
		return manifest;
	}

	public String getManifestText() {
		StringBuilder manifestSB = new StringBuilder();
		// This dereferences manifest, so setManifest must have been called first; analyzeJar
		// always sets a map, which is empty when the jar has none.
		for (Object key : manifest.keySet()) {
			manifestSB.append(HtmlEscaper.escape(String.valueOf(key)));
			manifestSB.append(": ");
			manifestSB.append(HtmlEscaper.escape(String.valueOf(manifest.get(key))));
			manifestSB.append("\n");
		}

		// Drops the newline after the last pair, so {A: 1, B: 2} becomes "A: 1\nB: 2"; an empty
		// manifest yields an empty string and skips this step.
		if (manifestSB.length() > 0) {
			manifestSB.deleteCharAt(manifestSB.length() - 1);
		}

		return manifestSB.toString();
	}

	public void setManifest(Map<?, ?> manifest) {
		this.manifest = manifest;
	}

	public int getClassCount() {
		return classCount;
	}

	public void setClassCount(int classCount) {
		this.classCount = classCount;
	}

	public URL getLocation() {
		return location;
	}

	public void setLocation(URL location) {
		this.location = location;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("\n\tHash    : " + getSha1());
		result.append("\n\tIDate   : " + getInternalDate());
		result.append("\n\tEDate   : " + getExternalDate());
		result.append("\n\tClasses : " + this.classCount);
		result.append("\n\tUsed    : " + this.getUsedClasses().size());
		result.append("\n\tLines   : " + this.getLinesOfCode());
		result.append("\n\tManifest: " + this.getManifest());
		return result.toString();
	}

	/**
	 * Only the manifest text is HTML-escaped; the file name and hash are appended as they are, and
	 * lines of code holds the estimate from JarAnalyzer.
	 */
	public String toXml() {
		StringBuilder result = new StringBuilder();
		result.append("<library>");
		result.append("<file>");
		result.append(getFileName());
		result.append("</file>");
		result.append("<sha1>");
		result.append(getSha1());
		result.append("</sha1>");
		result.append("<lines-of-code>");
		result.append(this.getLinesOfCode());
		result.append("</lines-of-code>");
		result.append("<internal-date>");
		result.append(this.getInternalDate());
		result.append("</internal-date>");
		result.append("<external-date>");
		result.append(this.getExternalDate());
		result.append("</external-date>");
		result.append("<manifest>");
		result.append(this.getManifestText());
		result.append("</manifest>");
		result.append("<class-count>");
		result.append(this.getClassCount());
		result.append("</class-count>");
		result.append("<used-class-count>");
		result.append(this.getUsedClasses().size());
		result.append("</used-class-count>");

		result.append("</library>");
		return result.toString();
	}

	public void addUsedClass(String className) {
		usedClasses.add(className);
	}

}
