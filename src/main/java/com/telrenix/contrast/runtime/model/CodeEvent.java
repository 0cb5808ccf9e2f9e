/*
 * Captures one intercepted method call. The constructor turns the target object, each argument and
 * the return value into strings, and records whether EventController reports each as tracked along
 * with its identity hash. Later setters attach the stack, timestamp and thread, and addTags or
 * updateTags fill the tag ranges, whose untrusted spans become a BitSet. The event is rendered as
 * a short or verbose string or as XML with Base64-encoded values, or folded into a CRC32 hash of
 * the call path. Inside a ColdFusion request, the page path and line are kept; if the line is
 * unknown, setStack resolves it from the stack.
 */
package com.telrenix.contrast.runtime.model;

import com.telrenix.contrast.org.apache.commons.codec.binary.Base64;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.coldfusion.ColdFusionException;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.coldfusion.ColdFusionPageWrapper;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.policy.rules.Rule;
import com.telrenix.contrast.runtime.util.ColdFusionUtil;
import com.telrenix.contrast.runtime.util.ConnectionInfo;
import com.telrenix.contrast.runtime.util.HtmlEscaper;
import com.telrenix.contrast.runtime.util.ObjectShare;
import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.BitSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

@DontObfuscate
public class CodeEvent {

	// object, parameters, return
	// this is essentially the "WHAT" the event is interested in.
	protected String obj;
	/**
	 * Defaults to a shared empty array, so a call with null arguments still yields zero-length
	 * arrays. paramValues, paramsTracked and paramHashes have the same length, and index i
	 * describes argument i.
	 */
	protected String[] paramValues = ObjectShare.EMPTY_STRING_ARRAY;
	protected String retValue;

	// track if the given param is tracked or not
	protected boolean objTracked;
	protected boolean[] paramsTracked = ObjectShare.EMPTY_BOOLEAN_ARRAY;
	protected boolean retTracked;

	// identity hashes for object/params/return
	protected int objHash;
	protected int[] paramHashes = ObjectShare.EMPTY_INT_ARRAY;
	protected int retHash;

	// annotate the event with a stack trace and the frame depth
	protected StackTraceElement[] stackTrace;
	// in some cases, allow overriding depth
	private int frameDepthOverride = -1;

	// tracking for sources;
	protected TagRanges tagRanges = new TagRanges();

	// the called method
	private UniqueMethod callee;

	// event timestamp
	protected long timestamp;
	
	// thread that created this event
	protected String threadDesc;

	// the rule that triggered this event
	protected Rule rule;
	
	// ColdFusion page path and line number for the event
	protected String fusionSource;
	/**
	 * Holds the ColdFusion line number, or 0 when the page gives none; setStack may fill it in
	 * later from the stack.
	 */
	protected int fusionStatus;
	// special flag for if we already know we need a lookup
	private boolean needsStackLookup = false; 
	
	
	/**
	 * Constructor needs the CodeEvent's callee "MethodID", the target object, arguments and return value.
	 */
	public CodeEvent(UniqueMethod callee, Object targetObject, Object[] targetArguments, Object targetReturnValue) {
				
		// All events are created with the object and hash info
		this.obj = convertValue(targetObject);
		// The tracked flag and identity hash come from the live object, while obj keeps only its
		// string form, so later mutation of the object does not change the stored text.
		this.objTracked = EventController.isTracked(targetObject);
		this.objHash = System.identityHashCode(targetObject);
		
		this.callee = callee;
		
		// the arguments are stored as string copies, since the objects themselves may be mutable
		
		if (targetArguments != null) {
			this.paramValues = new String[targetArguments.length];
			this.paramsTracked = new boolean[targetArguments.length];
			this.paramHashes =  new int[targetArguments.length];
			
			for (int i = 0; i < targetArguments.length; i++) {
				this.paramValues[i] = convertValue(targetArguments[i]);
				this.paramsTracked[i] = EventController.isTracked(targetArguments[i]);
				this.paramHashes[i] = System.identityHashCode(targetArguments[i]);
			}
		}		
		
		// return value
		this.retValue = convertValue(targetReturnValue);
		this.retTracked = EventController.isTracked(targetReturnValue);
		this.retHash = System.identityHashCode(targetReturnValue);
		
		// A ColdFusion failure is logged and the event is still created, without the ColdFusion
		// details that were not yet read.
		if (ColdFusionUtil.isColdFusionRequest()) {
			try {
				ColdFusionPageWrapper fusionContext = ColdFusionUtil.getColdFusionContext();
				
				fusionSource = fusionContext.getPagePath();
				
				fusionStatus = fusionContext.getLineNumber();
				
				if (fusionStatus == 0 && !StringUtil.isEmpty(fusionSource)) {
					needsStackLookup = true;
				}
			} catch (ColdFusionException e) {
				LOG.error("Problem looking up FusionContext info for event", e);
			} 
		}
	}
	
	private static String OPEN_BRACKET = "[";
	private static String CLOSE_BRACKET = "]";
	
	/**
	 * Makes a string snapshot of a value. null becomes the text "null". char[] and byte[] are
	 * wrapped as c@[[...]] and b@[[...]], with bytes decoded in the platform default charset, so
	 * {104,105} gives "b@[[hi]]". int, long, float, double, String and Object arrays are joined
	 * between square brackets. Other types, including short[] and boolean[], use toString.
	 */
	private String convertValue(Object value) {
		
		try {		
			if (value==null) {
				return "null";
			} else if (value instanceof CharSequence) {
				// we create a new string to avoid later modification
				return new String (value.toString());
			} else if (value instanceof char[]) {
				return "c@[[" + new String ((char[]) value) + "]]";
			} else if (value instanceof byte[]) {
				return "b@[[" + new String ((byte[]) value) + "]]";
			} else if (value instanceof int[]) {
				return StringUtil.join((int[])value, OPEN_BRACKET, CLOSE_BRACKET);
			} else if (value instanceof long[]) {
				return StringUtil.join((long[])value, OPEN_BRACKET, CLOSE_BRACKET);
			} else if (value instanceof float[]) {
				return StringUtil.join((float[])value, OPEN_BRACKET, CLOSE_BRACKET);
			} else if (value instanceof double[]) {
				return StringUtil.join((double[])value, OPEN_BRACKET, CLOSE_BRACKET);
			} else if (value instanceof String[]) {
				return StringUtil.join((String[])value, OPEN_BRACKET, CLOSE_BRACKET);
			} else if (value instanceof Object[]) {
				return StringUtil.join((Object[])value, OPEN_BRACKET, CLOSE_BRACKET);
			} else {
				return value.toString();
			}
		} catch (Exception e) {			
			return value.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(value));
		}
	}

	/**
	 * Formats the thread name and numeric id, so a thread named main with id 1 gives "main (id
	 * 1)".
	 */
	public void setThreadDesc(Thread thread) {		
		StringBuilder builder = new StringBuilder(100);
		builder.append(thread.getName());
		builder.append(" (id ");
		builder.append(thread.getId());
		builder.append(")");
		this.threadDesc = builder.toString();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public String getThreadDesc() {
		return threadDesc;
	}
	
	public StackTraceElement[] getStack() {
		return stackTrace;
	}

	public void setStack(StackTraceElement[] stack) {
		// store a pointer to the stack
		this.stackTrace = stack;
		
		// The lookup needs this stack, so it cannot run in the constructor; for events outside
		// ColdFusion the flag stays false and nothing changes.
		if (needsStackLookup) {
			fusionStatus = ColdFusionUtil.getCfmLineNumber(stackTrace);
		}
	}
	
	public String getObj() {
		return obj;
	}

	public String[] getParameters() {
		return paramValues;
	}

	public String getRet() {
		return retValue;
	}
	
	public Rule getRule() {
		return rule;
	}
	
	public UniqueMethod getCallee() {
		return callee;
	}
	
	@Override
	public String toString() {				
		// Each part goes through snippetOf and is cut to 30 characters by EventController.snippet.
		return callee.getSignature() + "\n         " + snippetOf(getObj()) + "." + callee.getName() + snippetOf(getParameters()) + " => " + snippetOf(getRet()) + " " + getTagRanges();
	}
	
	private String snippetOf(Object pValue) {
		// The value is converted again, so the String[] from getParameters becomes one bracketed
		// string before it is truncated.
		String value = convertValue(pValue);
		return EventController.snippet(value,30);
	}
	
	/**
	 * Returns the verbose, multi-line toString based on a specified stack depth.
	 */
	public String toString(int depth) {
		int eventDepth;
		StringBuilder sb = new StringBuilder();
		
		// Prints frames from the event depth up to, but not including, depth, never past the end
		// of the stack. With event depth 3 and depth 6, frames 3, 4 and 5 print; a null stack
		// prints none.
		for (eventDepth = getEventDepth(); (stackTrace != null) && (eventDepth < depth) && (eventDepth < stackTrace.length); eventDepth++) {
			sb.append(stackTrace[eventDepth].toString() + PrivilegedProperties.getSystemProperty("line.separator"));
		}
		
		sb.append(calleeSignature());
		
		return sb.toString();
	}

	/**
	 * Override of frame depth. In most cases, we use EventController.getFrameDepth(),
	 * but a few events override this.
	 */
	public int getEventDepth() {
		// -1 means no override; any other value, including 0, is returned as is.
		if (frameDepthOverride != -1) {
			return frameDepthOverride;
		} else {
			return EventController.getFrameDepth();
		}
	}
	
	/**
	 * Returns the XML representation of the value.
	 */
	public String toXML() {
		return getCommonXML();
	}
	
	public String getCommonXML() {
		
		StringBuilder sb = new StringBuilder(1024);
		// sep is empty, so the XML elements are concatenated with nothing between them.
		String sep="";
		
		// Untrusted tag ranges become a BitSet, which toBitSetString Java-serializes and
		// Base64-encodes.
		String bitSetString = toBitSetString(getBitSet());
		
		// flags come first
		sb.append("<flags>" + this.callee.getModifiers() + "</flags>" + sep);
		sb.append("<bitset>" + bitSetString + "</bitset>" + sep);
		sb.append("<signature>" + HtmlEscaper.escape(calleeSignature()) + "</signature>" + sep);
		
		// The snippet block needs a page path but not a line number, since fusionStatus may still
		// be 0.
		if (ColdFusionUtil.isColdFusionRequest() && fusionSource != null) {
			// we may not have a line number, but we may still have a file
			ConnectionInfo snippet = ColdFusionUtil.getSourceSnippet(fusionSource, fusionStatus);
			sb.append("<code>");
			sb.append(HtmlEscaper.escape(snippet.getName()));
			sb.append("</code>");
			sb.append(sep);
			sb.append("<context>");
			sb.append(HtmlEscaper.escape(snippet.getLocation()));
			sb.append(HtmlEscaper.escape(snippet.getName()));
			sb.append(sep);
			sb.append(HtmlEscaper.escape(snippet.getDescription()));
			sb.append("</context>");
			sb.append(sep);
		}
		
		// Values are Base64-encoded from their platform-default-charset bytes, so arbitrary text
		// cannot break the XML; hash codes and tracked flags go in attributes.
		sb.append("<object hashCode=\"" + objHash + "\" tracked=\"" + objTracked + "\">" + Base64.encodeBase64String(obj.getBytes()) + "</object>" + sep);
		
		sb.append("<args>");
		// Relies on paramHashes and paramsTracked having the same length as paramValues, as the
		// constructor sets them.
		for (int i = 0; i < paramValues.length; i++) {
			sb.append("<arg hashCode=\"" + paramHashes[i] + "\" tracked=\"" + paramsTracked[i] + "\">" + Base64.encodeBase64String(paramValues[i].getBytes()) + "</arg>" + sep);
		}
		sb.append("</args>" + sep);
		
		sb.append("<return hashCode=\"" + retHash + "\" tracked=\"" + retTracked + "\">" + Base64.encodeBase64String(retValue.getBytes()) + "</return>" + sep);

		sb.append("<stack>" + sep);

		// Frames below the event depth are skipped and every frame from there to the end is
		// written; a null stack gives an empty stack element.
		int eventDepth = getEventDepth();
		
		// the stack may be null
		while (stackTrace != null && eventDepth < this.stackTrace.length) {
			StackTraceElement elt = stackTrace[eventDepth];
			sb.append("<frame>" + HtmlEscaper.escape(elt.toString()) + "</frame>" + sep);
			eventDepth++;
		}
		
		sb.append("</stack>");
		
		return sb.toString();
	}

	
	/**
	 * Joins return type, declaring class, name and parameter types, with commas and no spaces.
	 * Return type void, class a.b.C, name run and parameters int and java.lang.String give "void
	 * a.b.C.run(int,java.lang.String)".
	 */
	private String calleeSignature() {
		StringBuilder calleeBuffer = new StringBuilder();
		calleeBuffer.append(callee.getReturnTypeName());
		calleeBuffer.append(' ');
		calleeBuffer.append(callee.getDeclaringClassType());
		calleeBuffer.append('.');
		calleeBuffer.append(callee.getName());
		calleeBuffer.append("(");
		String[] parameterTypes = callee.getParameterTypeNames();

		for (int iX=0; iX<parameterTypes.length; iX++) {
			calleeBuffer.append(parameterTypes[iX]);
			// There is a comma immediately after each parameter type except the last one
			if (iX != (parameterTypes.length - 1)) {
				calleeBuffer.append(',');
			}
		}
		
		calleeBuffer.append(")");
		
		return calleeBuffer.toString();
	}
	
	/*
	 * Returns a very short string with main details of the event.
	 */
	public String toShortString() {
		BitSet bitSet = getBitSet();

		StringBuilder sb = new StringBuilder();
		// Takes the fourth dot-separated part of the runtime class name and uppercases its first
		// four characters as a label; for a class in this package that part is "runtime", giving
		// "RUNT".
		sb.append(this.getClass().getName().split("\\.")[3].substring(0, 4).toUpperCase());
		sb.append("\n\t\t\t\t\t\t\t");
		sb.append("CALLEE: " + calleeSignature());
		sb.append("\n\t\t\t\t\t\t\t");
		// Caller frames run from the controller's frame depth up to index 7, not from
		// getEventDepth, so a value set by overrideStackDepth does not apply here.
		int i = EventController.getFrameDepth(); 
		while ((i < 8) && (i < stackTrace.length)) {
			sb.append("CALLER: " + stackTrace[i]);
			sb.append("\n\t\t\t\t\t\t\t");
			i++;
		}
		
		sb.append("OBJ:" + formatValue(callee.getDeclaringClassType(), obj, objHash, objTracked));
		sb.append(".");
		sb.append(callee.getName());
		sb.append("\n\t\t\t\t\t\t\t");
		sb.append("LENGTH: " + obj.length());
		sb.append("\n\t\t\t\t\t\t\t");
		sb.append("TAGS: " + this.getTagRanges());
		
		// Parameter types are indexed by argument position, so paramType needs at least as many
		// entries as paramValues.
		String[] paramType = callee.getParameterTypeNames();
		
		for (i = 0; i < paramValues.length; i++) {
			sb.append("\n\t\t\t\t\t\t\t");
			String value = paramValues[i];
			sb.append("P-" + i + ":" + formatValue(paramType[i], value, paramHashes[i], paramsTracked[i]));
			sb.append("\n\t\t\t\t\t\t\t");
			sb.append("LENGTH: " + value.length());
		}
	
		sb.append("\n\t\t\t\t\t\t\t");
		sb.append("RET:" + formatValue(callee.getReturnTypeName(), retValue, retHash, retTracked));
		sb.append("\n\t\t\t\t\t\t\t");
		sb.append("B64:" + toBitSetString(bitSet));
		sb.append("\n\t\t\t\t\t\t\t");
		sb.append("LENGTH: " + retValue.length());
		return sb.toString();
	}
	
	/**
	 * Renders type[value] and appends * and the hash only when tracked: java.lang.String, abc, 42
	 * and true give "java.lang.String[abc]*42".
	 */
	public static String formatValue(String t, String value, int hash, boolean tracked) {
		StringBuilder sb = new StringBuilder();
		sb.append(t);
		sb.append("[");
		sb.append(value);
		sb.append("]");
		if (tracked) {
			sb.append("*");
			sb.append(hash);
		}
		return sb.toString();
	}
	
	
	/**
	 * Folds a fingerprint of the call path into the caller's CRC32. Source events first add their
	 * first argument value, then the top frame adds only its method name. Each later frame whose
	 * class is neither a proxy class nor excluded adds class and method name. Custom classes also
	 * add the line number when config enables line numbers in hashes. The stack must already be
	 * set.
	 */
	public void computeHash(CRC32 hash, StackTraceElement endpoint, ContrastConfig config) {
		
		StackTraceElement[] stack = getStack();
		
		// Include this string in the hash ONLY if this is a Source event.
		if (this instanceof SourceEvent && paramValues != null && paramValues.length > 0) {
			hash.update(paramValues[0].getBytes());
		}
		
		if (stack.length > 0) {
			hash.update(stack[0].getMethodName().getBytes());
		}
		
		for (int i = 1; i < stack.length; i++) {
			
			String className = stack[i].getClassName();
			
			// remove noise - filter out proxy classes and excluded classes
			if (!config.isProxyClass(className) && !isExcludedClass(className)) {
				hash.update(className.getBytes());
				hash.update(stack[i].getMethodName().getBytes());
				
				boolean isUser = config.isCustomClass(className);
				if (config.isUseLinesNumbersInHashes() && isUser) {					
					hash.update(stack[i].getLineNumber());
				}
				
				// hash everything until we get to the endpoint
				if (stack[i].equals(endpoint) || (endpoint == null && isUser)){
					break;
				}					
			}
		}
	}
	
	/**
	 * Uses a prefix match, so every class under weblogic.servlet.internal, subpackages included,
	 * is excluded.
	 */
	private boolean isExcludedClass(String className) {
		for (String prefix : excludedPrefixes) {
			if (className.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}




	/**
	 * Encodes the Java-serialized BitSet object, not the raw bits. On IOException it logs and
	 * returns null, which then appears as the text null inside the bitset element.
	 */
	public String toBitSetString(BitSet bitSet) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream o = new ObjectOutputStream(out);
			o.writeObject(bitSet);
			o.flush();
			out.flush();
			return Base64.encodeBase64String(out.toByteArray());
		} catch (IOException e) {
			LOG.error("Failure to convert bitset " + bitSet + " to a String");
			return null;
		}
	}
	
	public BitSet getBitSet() {
		
		BitSet bitSet = new BitSet();
		
		List<TagRange> untrusted = getUntrustedRanges();
		
		for (int i = 0; i < untrusted.size(); i++) {
			
			TagRange range = untrusted.get(i);
			
			// BitSet.set excludes stop, so a range from 2 to 5 sets bits 2, 3 and 4; overlapping
			// ranges merge into one set of bits.
			bitSet.set(range.start, range.stop);
		}

		return bitSet;
	}
	
	// matches just on the name not the full signature
	public boolean matchesMethodName(String signature) {
		// Only the start of signature is compared, so its parameter list and return type are
		// ignored.
		return signature.startsWith(callee.getDeclaringClassType() + "." + callee.getName());
	}
	
	public String getMethodName() {
		return callee.getDeclaringClassType() + "." + callee.getName();
	}
	
	public boolean matchesRule(String nameOrId) {
		
		String id = null;
		
		// The id comes from the propagator, source or rule, checked in that order. For any other
		// subclass id stays null and the result is false; the comparison ignores case.
		if (this instanceof PropagationEvent) {
			id = ((PropagationEvent)this).getPropagator().getId();
		} else if (this instanceof SourceEvent) {
			id = ((SourceEvent)this).getSource().getId();
		} else if (this instanceof MethodEvent) {
			id = ((MethodEvent)this).getRule().getId();
		}
		
		return nameOrId.equalsIgnoreCase(id);
	}

    /**
     * Returns all tag ranges.
     *
     * @return all tag ranges
     */
	public TagRanges getTagRanges() {
		return this.tagRanges;
	}

	public void addTags(final String[] tags, final int length) throws InvalidTagRangeException {
	    // A length of zero or less adds nothing. Otherwise each tag spans the whole value from 0
	    // to length, and an InvalidTagRangeException from the range code passes to the caller.
	    if (length <= 0) {
	        return;
        }
		for (String tag : tags) {
			tagRanges.add(new TagRange(0, length, tag));
		}
	}

	public List<TagRange> getUntrustedRanges() {
		return tagRanges.getUntrustedRanges();
	}
	
	public Set<String> getTags() {
		return tagRanges.getTags();
	}
	
	public void updateTags(Trace trace) {
		if(trace != null) {
			CodeEvent previous = trace.getLastEvent();
			if(previous != null) {
				// Adds a clone of the previous event's ranges so later changes here do not reach
				// that event; a null trace or one with no last event leaves the tags unchanged.
				final TagRanges ranges = previous.getTagRanges().clone();
				this.tagRanges.addAll(ranges);
			}		
		}
	}
	
	public void overrideStackDepth(int override) {
		// Passing -1 restores the default depth from EventController.
		this.frameDepthOverride = override;
	}
	
	private static String[] excludedPrefixes = {
		"weblogic.servlet.internal"
	};
	
	private static final Logger LOG = Logger.getLogger(CodeEvent.class);
}
