/*
 * Report that serializes an application's Activity to XML for a PUT to /activity/: technologies,
 * architecture components, URLs, browsers, query count and HTTP call count. The constructor only
 * decides whether there is anything to report. buildXml must run before getXML, which returns the
 * cached string, or null before the first build, and ignores its flag.
 */
package com.telrenix.contrast.runtime.agent.plugins.appupdater;

import com.telrenix.contrast.runtime.agent.apps.Activity;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.plugins.ContrastPlugin;
import com.telrenix.contrast.runtime.agent.plugins.architecture.components.ArchitectureComponent;
import com.telrenix.contrast.runtime.agent.services.reporting.ConfidenceLevel;
import com.telrenix.contrast.runtime.agent.services.reporting.Report;
import com.telrenix.contrast.runtime.util.HtmlEscaper;

import java.util.Set;

public class ActivityReport implements Report {
    private static ApplicationUpdatePlugin plugin = new ApplicationUpdatePlugin();
    private static final String ACTIVITY_REPORT_CODE = "APPACTIVITY";
    private Application application;
    private boolean activityFound;
    private String xml;
    
    public ActivityReport(Application application) {
        this.application = application;
        Activity activity = application.getActivity();
            // True when any of architectures, browsers, URLs or technologies is non-empty; the
            // query and HTTP call counts are not considered, so an activity with only counts
            // reports no activity.
            activityFound = !activity.getArchs().isEmpty();
            activityFound = activityFound || !activity.getBrowsers().isEmpty();
            activityFound = activityFound || !activity.getUrls().isEmpty();
            activityFound = activityFound || !activity.getTechnologies().isEmpty();
     }

    public String getXML(boolean full) { return xml; }
    
    public void buildXml() 
    {
        StringBuilder xml = new StringBuilder();
        Activity act = application.getActivity();
        xml.append("<?xml version=\"1.0\"?>");
        xml.append("<activity>");
        xml.append("<techs>");
        Set<String> sTecs = act.getTechnologies();
        // Each set is iterated while holding its own monitor, so writers that synchronize on the
        // same set cannot change it mid-loop; the locks are taken one at a time, never nested.
        synchronized( sTecs ) {
	        for ( String t : sTecs ) {
	        	xml.append("<t>");
	        	// Technology, URL and browser strings are escaped, while component XML from toXml
	        	// is appended as is.
	        	xml.append(HtmlEscaper.escape(t));
	        	xml.append("</t>");
	        }
        }
        xml.append("</techs>");
        xml.append("<components>");
        Set<ArchitectureComponent> comps = act.getArchs();
        synchronized( comps ) {
	        for ( ArchitectureComponent c : comps ) {
	        	xml.append(c.toXml());
	        }
        }
        xml.append("</components>");
        xml.append("<urls>");
        Set<String> urls = act.getUrls();
        synchronized( urls ) {
	        for ( String url : urls ) {
	        	xml.append("<u>");
	        	xml.append(HtmlEscaper.escape(url));
	        	xml.append("</u>");
	        }
        }
	xml.append("</urls>");
        xml.append("<browsers>");
        Set<String> browsers = act.getBrowsers();
        synchronized(browsers) {
	        for ( String b : browsers ) {
	        	xml.append("<b>");
	        	xml.append(HtmlEscaper.escape(b));
	        	xml.append("</b>");
	        }
        }
        xml.append("</browsers>");
        // Counts become attributes of empty elements, e.g. a query count of 3 gives <queries
        // count="3"/>.
        xml.append("<queries count=\"");xml.append(act.getQueryCount());xml.append("\"/>");
        xml.append("<http-calls count=\"");xml.append(act.getHttpCallCount());xml.append("\"/>");
        xml.append("</activity>");
        // Overwrites the cached XML, so each call snapshots the activity as it is at that moment.
        this.xml = xml.toString();
    }

    public boolean hasActivity() {
        return activityFound;
    }

    public ConfidenceLevel getLevel() {
        return ConfidenceLevel.High;
    }

    public String getURL() {
        return "/activity/";
    }

    // activity is unstructured, so the hash is just the current time
    public long getHash() { return System.currentTimeMillis(); }

    public String getMethod() {
        return "PUT";
    }

    public Application getApplication() {
        return application;
    }

    public String getShortDescription() {
        return "Activity ping for " + application.getDisplayName();
    }

    public ContrastPlugin getPlugin() {
        return plugin;
    }

    public String getReportCode() {
        return ACTIVITY_REPORT_CODE;
    }

    public String getPreflightData() {
        return null;
    }
}
