/*
 * Appends event records to a file as text lines of the form type|subtype|payload, with the payload
 * Base64-encoded. Each public writer builds its payload by joining fields with FIELD_DELIMITER and
 * passes it to writeRecord. Each one returns at once while no output file is set, so writing stays
 * off until setOutputFile receives a non-null file. writeRecord is synchronized on the class and
 * opens the file in append mode for each record. A failed write is logged and the record is
 * dropped; nothing is thrown to the caller. The file also holds a small timing benchmark for
 * BinaryScopeTracker.
 */
package com.telrenix.contrast.runtime;

import com.telrenix.contrast.org.apache.commons.codec.binary.Base64;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.model.CodeEvent;
import com.telrenix.contrast.runtime.model.ContrastMethod;
import com.telrenix.contrast.runtime.model.Trace;
import com.telrenix.contrast.runtime.model.UniqueMethod;
import com.telrenix.contrast.runtime.policy.PolicyNode;
import com.telrenix.contrast.runtime.util.BinaryScopeTracker;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Writes Mentat data records out to a file
 */
public class EventWriter {

	private static final String INSTRUMENT_TYPE = "INSTRUMENT";
	private static final String DATA_FLOW_TYPE = "DATA_FLOW";
	private static final String RAW_TYPE = "RAW";
	private static final String SYSPROPS_TYPE = "SYSPROPS";
	private static final String TRACK_OBJECT_TYPE = "TRACK_OBJECT";
	private static final String TRIGGER_TRIPPED_TYPE = "TRIGGER_TRIPPED";
	private static final String DATA_RELEASED_TYPE = "DATA_RELEASED";
	private static final String DATA_FLOWED_TYPE = "DATA_FLOWED";
	private static final String METHOD_IGNORED_TYPE = "METHOD_IGNORED";
	private static final String METHOD_CHANGED_TYPE = "METHOD_CHANGED";
	private static final String BYTECODE_UNAVAILABLE_TYPE = "BYTECODE_UNAVAILABLE";
	private static final String EMPTY = "";
	/**
	 * Separates fields inside a payload. The payload is Base64-encoded as a whole, so a delimiter
	 * or the '|' framing character never appears in the record line.
	 */
	private static final String FIELD_DELIMITER = "$$CONTRAST$$";
	/**
	 * A null value means disabled. Passing null to setOutputFile turns writing off again.
	 */
	private static File outputFile = null;

	public static boolean isEnabled() {
		return outputFile != null;
	}

	public static void setOutputFile(File file) {
		outputFile = file;
	}

	public static void writeRaw(String rawData) {
		if (!isEnabled()) {
			return;
		}

		writeRecord(RAW_TYPE, EMPTY, rawData);
	}

	public static void writeSystemProperties() {
		if (!isEnabled()) {
			return;
		}
		Properties props = System.getProperties();

		// Writes one record per property, each of the form key, delimiter, value.
		for (Map.Entry<Object, Object> entry : props.entrySet()) {
			StringBuilder builder = new StringBuilder();
			builder.append(entry.getKey());
			builder.append(FIELD_DELIMITER);
			builder.append(entry.getValue());
			writeRecord(SYSPROPS_TYPE, EMPTY, builder.toString());
		}
	}

	/**
	 * The fields are trace id, time, bit set, method id, the return value of the first event, and
	 * the stack. The trace must have at least one event, and the first must be a CodeEvent;
	 * otherwise the get or the cast throws.
	 */
	public static void writeTrackObject(Trace trace, UniqueMethod ID, StackTraceElement[] stackTrace) {
		if (!isEnabled()) {
			return;
		}

		StringBuilder builder = new StringBuilder();
		builder.append(trace.getId());
		builder.append(FIELD_DELIMITER);
		// Milliseconds since the epoch, at the moment the record is built.
		builder.append(new Date().getTime());
		builder.append(FIELD_DELIMITER);
		builder.append(trace.getBitSet());
		builder.append(FIELD_DELIMITER);
		builder.append(ID.toString());
		builder.append(FIELD_DELIMITER);
		builder.append(((CodeEvent) trace.getEvents().get(0)).getRet());
		builder.append(FIELD_DELIMITER);
		builder.append(formatStackTrace(stackTrace));

		writeRecord(DATA_FLOW_TYPE, TRACK_OBJECT_TYPE, builder.toString());
	}

	public static void writeTriggerTripped(Trace trace, UniqueMethod ID, String ruleID,
										   StackTraceElement[] stackTrace) {
		if (!isEnabled()) {
			return;
		}

		StringBuilder builder = new StringBuilder();
		builder.append(trace.getId());
		builder.append(FIELD_DELIMITER);
		builder.append(new Date().getTime());
		builder.append(FIELD_DELIMITER);
		builder.append(trace.getBitSet());
		builder.append(FIELD_DELIMITER);
		builder.append(ID.toString());
		builder.append(FIELD_DELIMITER);
		builder.append(ruleID);
		builder.append(FIELD_DELIMITER);
		builder.append(formatStackTrace(stackTrace));

		writeRecord(DATA_FLOW_TYPE, TRIGGER_TRIPPED_TYPE, builder.toString());
	}

	/**
	 * The fields are source id, destination id, time, destination bit set, the destination's
	 * string form, the stack, and the method id last. This order differs from the other data-flow
	 * records.
	 */
	public static void writeDataFlowed(Object src, Trace srcObj, Object dst, Trace dstObj, UniqueMethod ID,
			StackTraceElement[] stackTrace) {
		if (!isEnabled()) {
			return;
		}

		StringBuilder builder = new StringBuilder();
		builder.append(srcObj.getId());
		builder.append(FIELD_DELIMITER);
		builder.append(dstObj.getId());
		builder.append(FIELD_DELIMITER);
		builder.append(new Date().getTime());
		builder.append(FIELD_DELIMITER);
		builder.append(dstObj.getBitSet());
		builder.append(FIELD_DELIMITER);
		builder.append(dst);
		builder.append(FIELD_DELIMITER);
		builder.append(formatStackTrace(stackTrace));
		builder.append(FIELD_DELIMITER);
		builder.append(ID.toString());

		writeRecord(DATA_FLOW_TYPE, DATA_FLOWED_TYPE, builder.toString());
	}

	public static void writeDataReleased(Trace trace) {
		if (!isEnabled()) {
			return;
		}

		StringBuilder builder = new StringBuilder();
		builder.append(trace.getId());
		builder.append(FIELD_DELIMITER);
		builder.append(new Date().getTime());
		builder.append(FIELD_DELIMITER);
		builder.append(trace.getBitSet());

		writeRecord(DATA_FLOW_TYPE, DATA_RELEASED_TYPE, builder.toString());
	}

	/**
	 * Only the method name is written, followed by empty parentheses. Then one field is added per
	 * policy, in the set's iteration order.
	 */
	public static void writeMethodChanged(Class<?> c, ContrastMethod method, Set<PolicyNode> policies) {
		if (!isEnabled()) {
			return;
		}

		StringBuilder builder = new StringBuilder();
		builder.append(c.getName());
		builder.append(FIELD_DELIMITER);
		builder.append(method.getMethodName());
		builder.append("(");
		builder.append(")");

		for (PolicyNode policy : policies) {
			builder.append(FIELD_DELIMITER);
			builder.append(policy.toString());
		}

		writeRecord(INSTRUMENT_TYPE, METHOD_CHANGED_TYPE, builder.toString());
	}

	public static void writeMethodIgnored(Class<?> c, ContrastMethod method) {
		if (!isEnabled()) {
			return;
		}

		StringBuilder builder = new StringBuilder();
		builder.append(c.getName());
		builder.append(FIELD_DELIMITER);
		builder.append(method.getMethodName());
		builder.append("(");
		builder.append(")");

		writeRecord(INSTRUMENT_TYPE, METHOD_IGNORED_TYPE, builder.toString());
	}

	/**
	 * cl must be non-null, because its toString runs here, outside writeRecord's catch.
	 */
	public static void writeBytecodeUnavailable(String className, ClassLoader cl) {
		if (!isEnabled()) {
			return;
		}

		StringBuilder builder = new StringBuilder();
		builder.append(className);
		builder.append(FIELD_DELIMITER);
		builder.append(cl.toString());

		writeRecord(INSTRUMENT_TYPE, BYTECODE_UNAVAILABLE_TYPE, builder.toString());
	}

	/**
	 * Being static synchronized keeps records from different threads from interleaving. The stream
	 * is opened, written and closed on every call, so each record reaches the file before the next
	 * one starts.
	 */
	private synchronized static void writeRecord(String type, String subType, String data) {
		try {
			FileOutputStream fos = new FileOutputStream(outputFile, true);
			fos.write(type.getBytes());
			fos.write("|".getBytes());
			fos.write(subType.getBytes());
			fos.write("|".getBytes());

			// the payload is written Base64-encoded
			String encoded = Base64.encodeBase64String(data.getBytes());
			fos.write(encoded.getBytes());

			fos.write(LINE_SEPARATOR.getBytes());
			fos.close();
		} catch (Throwable t) {
			LOG.fatal("Can't write Mentat data out", t);
		}
	}

	/**
	 * Joins the frames with line.separator and adds none after the last frame. An empty array
	 * gives an empty string, and the encoding in writeRecord keeps these line breaks out of the
	 * record line.
	 */
	private static String formatStackTrace(StackTraceElement[] stackTrace) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < stackTrace.length; i++) {
			builder.append(stackTrace[i].toString());
			if (i != stackTrace.length - 1) {
				builder.append(PrivilegedProperties.getSystemProperty("line.separator"));
			}
		}
		return builder.toString();
	}

	private final static String LINE_SEPARATOR = PrivilegedProperties.getSystemProperty("line.separator");
	private final static Logger LOG = Logger.getLogger(EventWriter.class);

	/**
	 * Runs 50,000 enter/leave pairs as a warm-up, then times 50,000 more. It prints the average in
	 * nanoseconds and then in milliseconds. For example, 5,000,000 ns elapsed gives 100.0 and then
	 * 1.0E-4.
	 */
	public static void benchmarkScopeTracker(String[] args) {
		BinaryScopeTracker tracker = new BinaryScopeTracker();

		int NUM_CALLS = 50000;

		// warmup
		for (int i = 0; i < NUM_CALLS; i++) {
			tracker.enterScope();
			tracker.leaveScope();
			// The warm-up loop also calls System.nanoTime, which the timed loop does not call.
			System.nanoTime();
		}

		// timed run
		long overhead1 = System.nanoTime();
		for (int i = 0; i < NUM_CALLS; i++) {
			tracker.enterScope();
			tracker.leaveScope();
		}
		long overhead2 = System.nanoTime();

		long overhead = overhead2 - overhead1;
		double avg = (double) overhead / NUM_CALLS;
		double avgMs = avg / 1000000.0;

		System.out.println(avg);
		System.out.println(avgMs);
	}

}
