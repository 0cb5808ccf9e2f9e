/*
 * Measures, per thread, the time the agent spends in named phases while a request is handled. Each
 * PhaseTimer keeps a thread-local call count and a nanosecond total, and a record method adds one
 * call and its time. startRequest stamps the start time and zeroes every timer in the phases list
 * for the calling thread. printReport, on that same thread, prints the elapsed total and a table
 * of those timers sorted by descending average. The expected order is startRequest, then record
 * calls, then printReport, all on one thread.
 */
package com.telrenix.contrast.runtime;

import com.telrenix.contrast.runtime.model.HttpRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PerfMetrics {

	private static class PhaseTimer {

		/**
		 * Thread-local, so threads sharing one PhaseTimer each keep their own count and total.
		 */
		private ThreadLocal<Long> callCount;
		private ThreadLocal<Long> totalNanos;
		private String name;

		PhaseTimer(String name) {
			this.name = name;
			callCount = new LongThreadLocal();
			totalNanos = new LongThreadLocal();
		}

		/**
		 * The time is taken as nanoseconds, because the report shows it as ns and converts it to
		 * ms.
		 */
		void record(long time) {
			callCount.set(callCount.get() + 1);
			totalNanos.set(totalNanos.get() + time);
		}

		String getName() {
			return name;
		}

		/**
		 * Zeroes only the calling thread's values.
		 */
		void reset() {
			callCount.set(0L);
			totalNanos.set(0L);
		}

		/**
		 * Divides the total by the count as a double; for example, 300 ns over 3 calls gives
		 * 100.0. With no calls this is 0 / 0.0, which is NaN, and Double.compareTo sorts NaN above
		 * every number.
		 */
		public Double averageNanos() {
			if (callCount.get() != null) {
				return totalNanos.get() / (double) callCount.get();
			} else {
				return 0D;
			}
		}

	}

	/**
	 * Each thread sees 0 on its first get, so record can add without a null check.
	 */
	private static class LongThreadLocal extends ThreadLocal<Long> {
		protected Long defaultValue() {
			return 0L;
		}

		@Override
		protected Long initialValue() {
			return defaultValue();
		}
	}

	/**
	 * Per-thread nanoTime stamp set by startRequest and read by printReport.
	 */
	private static ThreadLocal<Long> startTime = new LongThreadLocal();
	/**
	 * Set to true by startRequest and to false by printReport.
	 */
	private static ThreadLocal<Boolean> requestActive = new ThreadLocal<Boolean>() {
		protected Boolean defaultValue() {
			return false;
		}

		@Override
		protected Boolean initialValue() {
			return defaultValue();
		}
	};

	/**
	 * Each name is the label printed in the report's Type column.
	 */
	private static PhaseTimer p2oPhase = new PhaseTimer("P2O");
	private static PhaseTimer p2aPhase = new PhaseTimer("P2A");
	private static PhaseTimer p2rPhase = new PhaseTimer("P2R");
	private static PhaseTimer o2rPhase = new PhaseTimer("O2R");
	private static PhaseTimer o2pPhase = new PhaseTimer("O2P");
	private static PhaseTimer o2aPhase = new PhaseTimer("O2A");
	private static PhaseTimer o2oPhase = new PhaseTimer("O2O");

	private static PhaseTimer a2rPhase = new PhaseTimer("A2R");
	private static PhaseTimer a2aPhase = new PhaseTimer("A2A");

	private static PhaseTimer ruleBeginPhase = new PhaseTimer("Rule-Begin");
	private static PhaseTimer ruleEndPhase = new PhaseTimer("Rule-End");
	private static PhaseTimer ruleEventPhase = new PhaseTimer("Rule-Event");

	private static PhaseTimer clonePhase = new PhaseTimer("Clone");

	private static PhaseTimer trackPhase = new PhaseTimer("Track");

	private static PhaseTimer techActivityPhase = new PhaseTimer("Tech-Activity");

	private static PhaseTimer taggerPhase = new PhaseTimer("Tagger");

	private static PhaseTimer dynamicSourcePhase = new PhaseTimer("DynamicSource");
	private static PhaseTimer triggerPhase = new PhaseTimer("Trigger");
	private static PhaseTimer coveragePhase = new PhaseTimer("Coverage");
	private static PhaseTimer httpPreprocessingPhase = new PhaseTimer("HTTP-Preprocessing");
	private static PhaseTimer responseWritePhase = new PhaseTimer("Response-Write");
	private static PhaseTimer responseHeaderPhase = new PhaseTimer("Response-Header");
	private static PhaseTimer responseScanPhase = new PhaseTimer("Response-Scan");
	private static PhaseTimer paramResolvePhase = new PhaseTimer("Param-Resolve");

	private static PhaseTimer archDbPhase = new PhaseTimer("Arch-DB");
	private static PhaseTimer archLdapPhase = new PhaseTimer("Arch-LDAP");
	private static PhaseTimer archUrlPhase = new PhaseTimer("Arch-URL");

	private static PhaseTimer transformPhase = new PhaseTimer("Transform");

	private static PhaseTimer scopingPhase = new PhaseTimer("Scoping");

	/**
	 * Lists the timers that startRequest resets and printReport reports. printReport sorts it in
	 * place, so its order changes after the first report.
	 */
	private static List<PhaseTimer> phases = new ArrayList<PhaseTimer>();

	// sorts phases by descending average time
	private static final Comparator<PhaseTimer> phaseComparator = new Comparator() {

		// Compares p2 to p1, so a larger average sorts first.
		public int compareAverage(PhaseTimer p1, PhaseTimer p2) {
			return p2.averageNanos().compareTo(p1.averageNanos());
		}

		public int compare(Object o1, Object o2) {
			return compareAverage((PhaseTimer) o1, (PhaseTimer) o2);
		}
	};

	static {
		// Fills the phases list once, when the class loads.
		phases.add(p2oPhase);
		phases.add(p2aPhase);
		phases.add(p2rPhase);

		phases.add(o2aPhase);
		phases.add(o2oPhase);
		phases.add(o2pPhase);
		phases.add(o2rPhase);

		phases.add(a2aPhase);
		phases.add(a2rPhase);

		phases.add(clonePhase);
		phases.add(trackPhase);

		phases.add(techActivityPhase);
		phases.add(coveragePhase);
		phases.add(taggerPhase);

		phases.add(ruleBeginPhase);
		phases.add(ruleEndPhase);
		phases.add(ruleEventPhase);

		phases.add(dynamicSourcePhase);

		phases.add(archDbPhase);
		phases.add(archLdapPhase);
		phases.add(archUrlPhase);

		phases.add(transformPhase);

		phases.add(responseHeaderPhase);
		phases.add(responseScanPhase);
		phases.add(responseWritePhase);

		phases.add(paramResolvePhase);
		phases.add(httpPreprocessingPhase);

		phases.add(scopingPhase);

	}

	public static void startRequest() {
		startTime.set(System.nanoTime());
		requestActive.set(true);
		// Locks the class, the same lock printReport holds, so resetting never runs while
		// printReport sorts the list.
		synchronized (PerfMetrics.class) {
			for (PhaseTimer phase : phases) {
				phase.reset();
			}
		}
	}

	public static void recordResponseWrite(long time) {
		responseWritePhase.record(time);
	}

	public static void recordResponseHeader(long time) {
		responseHeaderPhase.record(time);
	}

	public static void recordHttpPreprocessing(long time) {
		httpPreprocessingPhase.record(time);
	}

	public static void recordDynamicSource(long time) {
		dynamicSourcePhase.record(time);
	}

	public static void recordTrack(long time) {
		trackPhase.record(time);
	}

	public static void recordClone(long time) {
		clonePhase.record(time);
	}

	public static void recordTagger(long time) {
		taggerPhase.record(time);
	}

	public static void recordRuleBegin(long time) {
		ruleBeginPhase.record(time);
	}

	public static void recordRuleEnd(long time) {
		ruleEndPhase.record(time);
	}

	public static void recordRuleEvent(long time) {
		ruleEventPhase.record(time);
	}

	public static void recordTrigger(long time) {
		triggerPhase.record(time);
	}

	public static void recordO2O(long time) {
		o2oPhase.record(time);
	}

	public static void recordA2R(long time) {
		a2rPhase.record(time);
	}

	public static void recordA2A(long time) {
		a2aPhase.record(time);
	}

	public static void recordP2O(long time) {
		p2oPhase.record(time);
	}

	public static void recordP2R(long time) {
		p2rPhase.record(time);
	}

	public static void recordP2A(long time) {
		p2aPhase.record(time);
	}

	public static void recordO2R(long time) {
		o2rPhase.record(time);
	}

	public static void recordO2A(long time) {
		o2aPhase.record(time);
	}

	public static void recordO2P(long time) {
		o2pPhase.record(time);
	}

	public static void recordCoverage(long time) {
		coveragePhase.record(time);
	}

	public static void recordParamResolve(long time) {
		paramResolvePhase.record(time);
	}

	public static void recordArchDb(long time) {
		archDbPhase.record(time);
	}

	public static void recordArchLdap(long time) {
		archLdapPhase.record(time);
	}

	public static void recordArchUrl(long time) {
		archUrlPhase.record(time);
	}

	public static void recordTransform(long time) {
		transformPhase.record(time);
	}

	public static void recordScoping(long time) {
		scopingPhase.record(time);
	}

	public static synchronized void printReport(HttpRequest req) {

		requestActive.set(false);

		// Time since this thread's startRequest. If startRequest was never called here, startTime
		// is 0 and the total is the raw nanoTime value.
		long totalTime = System.nanoTime() - startTime.get();

		String totalMillis = formatMillis(totalTime);

		System.out.println("Request Performance Metrics (" + req.getUri() + "):");
		System.out.println("======================================================");
		System.out.println("Total time spent: " + totalMillis + "ms (" + totalTime + "ns)");
		System.out.println(String.format(REPORT_FORMAT, "Type", "Call Count", "Time(ns)", "Time(ms)", "Avg Penalty (ns)"));
		Collections.sort(phases, phaseComparator);

		long contrastTotal = 0;
		for (PhaseTimer phase : phases) {
			// Adds up the totals of the listed phases. For example, 2,000,000 ns and 500,000 ns
			// print as "2.5ms".
			contrastTotal += phase.totalNanos.get();
			// The average column uses long division, so 250 ns over 3 calls prints 83. It prints
			// an empty string when there were no calls.
			System.out.println(String.format(REPORT_FORMAT, phase.getName(), phase.callCount.get(),
					phase.totalNanos.get(), formatMillis(phase.totalNanos.get()),
					phase.callCount.get() != 0 ? phase.totalNanos.get() / phase.callCount.get() : ""));
		}
		System.out.println("==> Total Contrast Added Time: " + formatMillis(contrastTotal) + "ms");
		System.out.println();

	}

	private static String formatMillis(Long time) {
		// Converts nanoseconds to a decimal millisecond string; for example, 1,500,000 gives
		// "1.5".
		return "" + (time / 1000000.0);
	}

	/**
	 * Five left-aligned columns with minimum widths of 30, 10, 10, 10 and 10 characters.
	 */
	private static String REPORT_FORMAT = "%-30s %-10s %-10s %-10s %-10s";

	/**
	 * Prints two nanoTime readings taken back to back, one per line.
	 */
	public static void printTimingSample(String[] args) {
		long sample1 = System.nanoTime();
		System.out.println(sample1);
		long sample2 = System.nanoTime();
		System.out.println(sample2);
	}

}
