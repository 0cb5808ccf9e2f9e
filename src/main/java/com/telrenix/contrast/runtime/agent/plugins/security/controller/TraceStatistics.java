/*
 * Collects counters about trace processing and renders them as a text report. Per-type totals and
 * their event counts sit in package-private double fields, while recordTrigger and
 * recordDataSource tally occurrences by key in two maps. toString formats all of them, and print
 * writes that text to a stream. benchmarkStackTrace is a standalone timing routine that touches no
 * instance state.
 */
package com.telrenix.contrast.runtime.agent.plugins.security.controller;

import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class TraceStatistics {
	/**
	 * Keyed by "ruleId/eventId" as composed in recordTrigger; each value is a running count stored
	 * as a Double.
	 */
	private Map<String, Double> triggerCounts = new HashMap<String, Double>();
	private Map<String, Double> dataSourceCounts = new HashMap<String, Double>();

	/**
	 * Package-private tallies such as p2o, each with a matching ...Events count; within this class
	 * they are only read, by toString.
	 */
	double p2o = 0;
	double p2oEvents = 0;
	double p2r = 0;
	double p2rEvents = 0;
	double o2r = 0;
	double o2rEvents = 0;
	double o2p = 0;
	double o2pEvents = 0;
	double p2a = 0;
	double p2aEvents = 0;
	double o2a = 0;
	double o2aEvents = 0;
	double o2o = 0;
	double o2oEvents = 0;
	double a2r = 0;
	double a2rEvents = 0;
	double a2a = 0; 
	double a2aEvents = 0;
	double traceBeginScope = 0;
	double traceEndScope = 0;
	double traceEvent = 0;
	double traceDynamicSrc = 0;
	double traceTagging = 0;
	double traceTaggingWithStack = 0;

	private double traceTrack = 0;
	private double traceTrigger = 0;

	private boolean enabled = false;

	TraceStatistics(boolean enabled) {
		this.enabled = enabled;
	}

	public void print(PrintStream out) {
		out.println(toString());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("P2O " + p2o + "(" + p2oEvents + " events):\t" + NEWLINE);
		sb.append("P2R " + p2r + "(" + p2rEvents + " events):\t" + NEWLINE);
		sb.append("O2R " + o2r + "(" + o2rEvents + " events):\t" + o2r + NEWLINE);
		sb.append("O2P " + o2p + "(" + o2pEvents + " events):\t" + o2p + NEWLINE);
		sb.append("P2A " + p2a + "(" + p2aEvents + " events):\t" + p2a + NEWLINE);
		sb.append("O2A " + o2a + "(" + o2aEvents + " events):\t" + o2a + NEWLINE);
		sb.append("O2O " + o2o + "(" + o2oEvents + " events):\t" + o2o + NEWLINE);
		sb.append("A2R " + a2r + "(" + a2rEvents + " events):\t" + a2r + NEWLINE);
		sb.append("A2A " + a2a + "(" + a2aEvents + " events):\t" + a2a + NEWLINE);
		sb.append("traceTrack:\t" + traceTrack + NEWLINE);
		sb.append("traceTrigger:\t" + traceTrigger + NEWLINE);
		sb.append("traceBeginScope:\t" + traceBeginScope + NEWLINE);
		sb.append("traceEndScope:\t" + traceEndScope + NEWLINE);
		sb.append("traceEvent:\t" + traceEvent + NEWLINE);
		sb.append("traceDynamicSrc:\t" + traceDynamicSrc + NEWLINE);
		sb.append("traceTagging:\t" + traceTagging + NEWLINE);
		sb.append("traceTagging (with stack):\t" + traceTaggingWithStack
				+ NEWLINE);

		sb.append(NEWLINE);
		sb.append("Trigger breakdown (rule ID/event ID: count):" + NEWLINE);
		// Keys are copied into a TreeSet while the map's lock is held, so the breakdown prints in
		// sorted key order; the counts themselves are read after the lock is released.
		TreeSet<String> ordered = null;
		synchronized (triggerCounts) {
			ordered = new TreeSet<String>(triggerCounts.keySet());
		}
		for (String id : ordered) {
			sb.append("\t" + id + ": " + triggerCounts.get(id) + NEWLINE);
		}

		sb.append(NEWLINE);
		sb.append("Untrusted data source breakdown (dataSourceID: count):"
				+ NEWLINE);
		synchronized (dataSourceCounts) {
			ordered = new TreeSet<String>(dataSourceCounts.keySet());
		}
		for (String id : ordered) {
			sb.append("\t" + id + ": " + dataSourceCounts.get(id) + NEWLINE);
		}

		return sb.toString();
	}

	/**
	 * Read from the line.separator system property through PrivilegedProperties, so every report
	 * line ends with the platform's separator.
	 */
	private static String NEWLINE = PrivilegedProperties.getSystemProperty("line.separator");

	/**
	 * Creates a million exceptions and reads the top stack frame's class name from each, then
	 * prints the elapsed milliseconds divided by 10000.0.
	 */
	public static void benchmarkStackTrace(String[] args) {
		double start = System.currentTimeMillis();
		double iterations = 1000000;
		for (int i = 0; i < iterations; i++) {
			new Exception().getStackTrace()[0].getClassName();
		}
		double end = System.currentTimeMillis();
		System.out.println((end - start) / 10000.0);
	}

	/**
	 * Builds the key from both IDs, so rule "r1" with event 3 counts under "r1/3"; the first
	 * occurrence stores 1 and each later one adds 1 to the stored value.
	 */
	public void recordTrigger(String ruleId, int eventId) {
		String id = ruleId + "/" + eventId;
		Double count = triggerCounts.get(id);
		if (count == null)
			triggerCounts.put(id, new Double(1));
		else
			triggerCounts.put(id, count + 1);
	}

	/**
	 * Uses the same counting scheme as recordTrigger, keyed by the data source ID alone.
	 */
	public void recordDataSource(String dataSourceId) {
		Double count = dataSourceCounts.get(dataSourceId);
		if (count == null)
			dataSourceCounts.put(dataSourceId, new Double(1));
		else
			dataSourceCounts.put(dataSourceId, count + 1);
	}
}
