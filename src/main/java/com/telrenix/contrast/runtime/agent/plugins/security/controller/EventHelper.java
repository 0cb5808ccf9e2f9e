package com.telrenix.contrast.runtime.agent.plugins.security.controller;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.IdentityTagManager;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.model.InvalidTagRangeException;
import com.telrenix.contrast.runtime.model.PropagationEvent;
import com.telrenix.contrast.runtime.model.Trace;
import com.telrenix.contrast.runtime.policy.Propagator;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collection of bytecode-callable static helper methods.
 */
@DontObfuscate
public class EventHelper {

	/**
	 * Unlike the source instrumenter, parameter indexes here are 0-based. Order is preserved; the
	 * result is empty when nothing propagates.
	 */
	static Object[] selectPropagatingParams(Propagator p, Object[] allParams) {
		final List<Object> propagating = new ArrayList<>(6);

		for (int i = 0; i < allParams.length; i++) {
			if (p.doesParameterPropagate(i)) {
				propagating.add(allParams[i]);
			}
		}

		return propagating.toArray();
	}

	/**
	 * Add all of the events on the source object to the target.
	 * 
	 * <p>Also adds the context of the copy event.</p>
	 * 
	 * @param source
	 *            the source of copied events
	 * @param target
	 *            the target that will have the events copied to it
	 * @param eventCtx
	 *            the context of the copy event
	 * @param traces
	 *            the traces of the tracked objects
	 */
	@SuppressWarnings("all")
	public static void copyEvents(Object source, Object target, PropagationEvent eventCtx, Map<Object, Trace> traces) throws InvalidTagRangeException {
		// Nothing is copied when either side is null.
		if (source == null || target == null) {
			return;
		}
		
		// Arrays are copied element by element, each pair separately, e.g. 3 sources and 2 targets
		// make 6 recursive copies. The arrays themselves are then handled below as well.
		if (source instanceof Object[] && target instanceof Object[]) {
			// copy between every pair of elements of the two object arrays
			final Object[] l = (Object[]) source;
			final Object[] r = (Object[]) target;
			for (int i = 0; i < l.length; i++) {
				for (int j = 0; j < r.length; j++) {
					copyEvents(l[i], r[j], eventCtx, traces);
				}
			}
		} else if (source instanceof Object[]) {
			final Object[] x = (Object[]) source;
			for (int i = 0; i < x.length; i++) {
				copyEvents(x[i], target, eventCtx, traces);
			}
		} else if (target instanceof Object[]) {
			final Object[] y = (Object[]) target;
			for (int j = 0; j < y.length; j++) {
				copyEvents(source, y[j], eventCtx, traces);
			}
		}

		boolean newTraceCreated = false;
		// createNew is false, so this lookup never registers a trace.
		Trace sourceTrace = EventHelper.getTrace(source, false, traces);
		if (sourceTrace == null) {
			// untracked area on source; nothing to copy
			return;
		}

		// copy to target and any reachable objects:
		final Set<Object> candidates = new HashSet<>();
		candidates.add(target);
		// only copy into reachable objects if the policy specifies it
		if (eventCtx.getPropagator().isDeep()) {
			// Deep propagation also targets objects reachable from the target, collected up to
			// depth 10.
			candidates.addAll(collectReachable(target));
		}

		for (Object o : candidates) {
			// skip empty candidate objects
			if (EventHelper.getLength(o) == 0) {
				continue;
			}

			Trace targetTrace = EventHelper.getTrace(o, false, traces);
			if (targetTrace == null) {
				// the first time an object gets some events copied to it it
				// gets a new trace; indicating that it's started being tracked.
				newTraceCreated = true;
				targetTrace = new Trace();
				
				// A new trace inherits the source trace's identity hash.
				if (IdentityTagManager.isIdentityTaggingEnabled()) {
					// Add the trace to the identity manager immediately after creation
					final int targetHashCode = o.hashCode();
					final int sourceSourceHash = sourceTrace.getIdentitySourceHash();
					
					final int id = IDENTITY_TAGS.getIdentity(targetHashCode, sourceSourceHash);
					
					// Add the source trace data to the target data
					targetTrace.setIdentitySourceHash(sourceSourceHash);
					IDENTITY_TAGS.addTrace(id, targetTrace);
				}
			}

			// TODO make a single copy-like event for all targets rather than one
			// per each?
			eventCtx.updateTags(source, sourceTrace.getLastEvent(), o, targetTrace.getLastEvent());

			// untracked target:
			if (eventCtx.getUntrustedRanges().isEmpty()) {
				LOG.trace("Deleting trace since target is not tracked");
				EventHelper.deleteTrace(o, traces);
				continue;
			}

			targetTrace.copyEvents(sourceTrace);
			targetTrace.addEvent(eventCtx);
			// Only new traces need registering; existing ones are updated in place.
			if (newTraceCreated) {
				// register the newly created trace
				EventHelper.putTrace(o, targetTrace, traces);
			}
			targetTrace.setParentId(sourceTrace.getId());
		}
	}

	/**
	 * Collect all objects that are reachable from the given object by traversing
	 * objects that are not excluded.  The returned Set does not maintain identity on objects
	 * included, including different instances that are equals implementations.
	 */
	private static Set<Object> collectReachable(Object object) {
		ObjectGraphCollector collector = new ObjectGraphCollector();
		return collector.collectObjects(object);

	}

	@SuppressWarnings("all")
	public static int getLength(Object[] array) {
    	return Array.getLength(array);
	}

	public static int getLength(String target) {
		return target != null ? target.length() : 0;
	}

	@SuppressWarnings("all")
	public static int getLength(Object target) {
		if (target == null) {
			return 0;
		}
		if (target instanceof CharSequence) {
			return ((CharSequence) target).length();
		}
		if (target instanceof Collection) {
			return ((Collection) target).size();
		}
		if (target instanceof Map) {
			return ((Map) target).size();
		}
		if (target instanceof Object[]) {
			return ((Object[]) target).length;
		}
		if (target instanceof boolean[]) {
			return ((boolean[]) target).length;
		}
		if (target instanceof byte[]) {
			return ((byte[]) target).length;
		}
		if (target instanceof char[]) {
			return ((char[]) target).length;
		}
		if (target instanceof short[]) {
			return ((short[]) target).length;
		}
		if (target instanceof int[]) {
			return ((int[]) target).length;
		}
		if (target instanceof float[]) {
			return ((float[]) target).length;
		}
		if (target instanceof long[]) {
			return ((long[]) target).length;
		}
		if (target instanceof double[]) {
			return ((double[]) target).length;
		}
		return target.toString().length();
	}

	public static void deleteTrace(Object target, Map<Object, Trace> traces) {
		traces.remove(target);
	}

	@SuppressWarnings("all")
	private static void putTrace(Object target, Trace trace, Map<Object, Trace> traces) {
		traces.put(target, trace);
	}

	/**
	 * Returns null for a null target. With createNew, a missing trace is replaced by an empty
	 * registered one.
	 */
	public static Trace getTrace(Object target, boolean createNew, Map<Object, Trace> traces) {
		if (target == null) {
			return null;
		}
		Trace trace = traces.get(target);

		if (createNew && trace == null) {
			EventHelper.putTrace(target, trace = new Trace(), traces);
		}

		return trace;
	}

	private final static IdentityTagManager IDENTITY_TAGS = IdentityTagManager.get();

	private final static Logger LOG = Logger.getLogger(EventHelper.class);
	
	/**
	 * The first loop warms up; the second measures, and total is the average in milliseconds over
	 * 50000 calls.
	 */
	public static void main(String[] args) {
		int num = 50000;
		for (int i=0; i < num; i++) {
			Thread.currentThread().getStackTrace().hashCode();
		}
		
		double s = System.currentTimeMillis();
		
		for (int i=0; i < num; i++) {
			Thread.currentThread().getStackTrace().hashCode();
		}
		
		double e = System.currentTimeMillis();
		
		double total = (double) (e - s)/(double) num;
		
		System.out.println("Total MS: " + (e-s));
		System.out.println(new BigDecimal(total).toPlainString());
		
	}
}
