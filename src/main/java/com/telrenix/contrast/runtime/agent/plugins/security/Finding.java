package com.telrenix.contrast.runtime.agent.plugins.security;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.plugins.ContrastPlugin;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.stubs.FrameworkInfo;
import com.telrenix.contrast.runtime.agent.services.reporting.ConfidenceLevel;
import com.telrenix.contrast.runtime.agent.services.reporting.Report;
import com.telrenix.contrast.runtime.model.CodeEvent;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.Trace;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;
import com.telrenix.contrast.runtime.util.FrameworkLookup;
import com.telrenix.contrast.runtime.util.HtmlEscaper;
import com.telrenix.contrast.runtime.util.SourceLocation;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.util.List;
import java.util.Map;

/**
 * 
 * Finding represents a particular (possible) vulnerability.
 * 
 */

@DontObfuscate
public class Finding implements Report {

	private HttpRequest request;
	private String ruleId;
	private Application app;
	private Trace trace;

	private Map<String, String> properties;

	public HttpRequest getRequest() {
		return request;
	}

	public void setRequest(HttpRequest request) {
		this.request = request;
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public Application getApp() {
		return app;
	}

	public void setApp(Application app) {
		this.app = app;
	}

	public Trace getTrace() {
		return trace;
	}

	public void setTrace(Trace trace) {
		this.trace = trace;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	/**
	 * Cached XML for this vulnerability
	 */
	private String cachedXml = null;

	/**
	 * Singleton plugin instance
	 */
	private static SecurityPlugin plugin = new SecurityPlugin();

	private long hash;

	private static final String VENDOR = PrivilegedProperties
			.getSystemProperty("java.vm.vendor");
	private static final String REPORT_CODE = "TRACE";

	/**
	 * Creates a new object from a triggered rule
	 * 
	 * @param ruleId
	 *            The id of the rule that was triggered
	 * @param trace
	 *            The trace that fired, must not be null
	 */
	public Finding(String ruleId, Trace trace) {
		// The hash is not computed here. getHash returns 0 until calculateHash or setHash runs.
		this.ruleId = ruleId;
		this.trace = trace;
		updateStackTraces();
	}

	/**
	 * For stack frames that represent frameworks, revise the stack entries to
	 * point to the user-visible entry matching the framework call
	 */
	public void updateStackTraces() {
		// Guard against NPEs
		if (trace.getEvents() == null) {
			return;
		}

		// Iterate through events
		for (CodeEvent event : trace.getEvents()) {

			// Stack arrays are rewritten in place, so the frames each event returns are changed as
			// well. Scanning starts at the event's own depth, so frames below that index are never
			// rewritten.
			StackTraceElement[] stack = event.getStack();

			if (stack != null) {

				// Iterate through stack frames
				for (int i = event.getEventDepth(); i < stack.length; i++) {

					StackTraceElement frame = stack[i];

					// if the stack frame represents a framework call, then
					// the stack trace must be updated
					FrameworkInfo info = FrameworkLookup.findFramework(frame
							.getClassName());

					// A framework frame is replaced by a frame with the simple class name, method
					// "service", and the file and line from the looked-up source location. For
					// example "a.b.Foo" becomes "Foo". A name with no dot is kept whole.
					// findSourceLocation must not return null here.
					if (info != null) {

						// record the line# from the framework stub to find the
						// corresponding user code
						int realLineNumber = frame.getLineNumber();
						// record the original framework class name before we
						// swap in the user class name
						String packageName = frame.getClassName();
						// The user's class name
						String userClassName = packageName
								.substring(packageName.lastIndexOf('.') + 1);
						// using the info and real line #, find the real source
						// location to use for the current frame
						SourceLocation loc = FrameworkLookup.findSourceLocation(
								info, realLineNumber);
						// correct the stack frame
						stack[i] = new StackTraceElement(userClassName,
								"service", loc.getFileName(), loc.getLineNumber());
					}
				}

			}
		}
	}

	public long getHash() {
		return hash;
	}

	/**
	 * Call this before the first getXML. The XML is cached, and it keeps whatever hash was set
	 * when it was first built.
	 */
	public void calculateHash() {
		hash = trace.computeHash();
	}

	public void setHash(long hash) {
		this.hash = hash;
	}

	/**
	 * @return the singleton SecurityPlugin object
	 */
	@Override
	public ContrastPlugin getPlugin() {
		// Every Finding shares this one static plugin instance.
		return plugin;
	}

	/**
	 * Returns the XML representation for this object
	 */
	@Override
	public String getXML(boolean forceRefresh) {
		return buildXml(forceRefresh);
	}

	/**
	 * @return HTTP PUT method
	 */
	@Override
	public String getMethod() {
		return "PUT";
	}

	/**
	 * @return the URL of the "traces" resource in the TeamServer
	 */
	@Override
	public String getURL() {
		// This is always the plugin's fixed "/traces/" path.
		return plugin.getReportURL();
	}

	/**
	 * The short description of a vulnerability
	 */
	@Override
	public String getShortDescription() {
		return "Trace " + ruleId + ":" + trace;
	}

	/**
	 * Builds the XML representation for the vulnerability from the trace, its
	 * properties, its events and the request. The result is cached after the
	 * first build and returned for all later calls; the flag is not consulted.
	 * 
	 * @param forceRebuild
	 *            currently unused
	 * @return the cached XML
	 */
	private String buildXml(boolean forceRebuild) {
		// Built once per Finding. Later changes to properties, request, hash or trace events do
		// not show in the returned XML.
		if (cachedXml == null) {
			StringBuilder info = new StringBuilder();
			String CR = PrivilegedProperties.getSystemProperty("line.separator");

			// Print the XML declaration
			info.append("<?xml version=\"1.0\"?>" + CR);

			// This is the field value at build time, and 0 if it was never set.
			long hash = getHash();
			String evidence = trace.getEvidence();

			info.append("<finding hash=\"" + hash + "\" platform=\""
					+ HtmlEscaper.escape(VENDOR) + "\" ruleId=\"" + ruleId
					+ "\">" + CR);
			if (!StringUtil.isEmpty(evidence)) {
				info.append("<evidence>");
				info.append(HtmlEscaper.escape(trace.getEvidence()));
				info.append("</evidence>");
			}

			// The properties are name/value pairs associated with the rule that
			// caused the assessment. The name is used as the element name and
			// the value is escaped as element text.
			if (properties != null) {
				// Each property name becomes an element name verbatim. Only the value is escaped.
				info.append("<props>");
				for (String propName : properties.keySet()) {
					info.append("<" + propName + ">");
					info.append(HtmlEscaper.escape(properties.get(propName)));
					info.append("</" + propName + ">");
				}
				info.append("</props>");
			}

			info.append("<events>");
			List<CodeEvent> events = trace.getEvents();
			int lastTrigger = trace.getLastTrigger();
			// Events run from index 0 through lastTrigger inclusive, capped at the list size. With
			// lastTrigger 2 and 5 events, 3 are written; a negative lastTrigger writes none.
			// Unlike updateStackTraces, this step expects a non-null event list.
			for (int i = 0; i <= lastTrigger && i < events.size(); ++i) {
				CodeEvent evt = events.get(i);
				info.append(evt.toXML());
			}
			info.append("</events>");

			if (request != null) {
				info.append(request.toXML());
			}

			// Print the finding end tag
			info.append("</finding>");

			cachedXml = info.toString();
		}
		return cachedXml;
	}

	@Override
	public ConfidenceLevel getLevel() {
		return trace.level;
	}

	@Override
	public Application getApplication() {
		return app;
	}

	@Override
	public String getReportCode() {
		return REPORT_CODE;
	}

	@Override
	public String getPreflightData() {
		// The format is "ruleId,hash", for example "r1,42". It uses the hash as currently set.
		return ruleId + "," + getHash();
	}

}
