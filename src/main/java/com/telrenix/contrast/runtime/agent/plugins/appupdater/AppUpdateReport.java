/*
 * Report that sends an application's update XML by PUT to /appinfo/. getXML rebuilds the document
 * on each call from each plugin's app info XML, the technologies, the application's own update
 * XML, view counts and the last change time. The hash and preflight data both derive from the last
 * change time, so a new change yields a new hash.
 */
package com.telrenix.contrast.runtime.agent.plugins.appupdater;

import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.plugins.ContrastPlugin;
import com.telrenix.contrast.runtime.agent.services.reporting.ConfidenceLevel;
import com.telrenix.contrast.runtime.agent.services.reporting.Report;
import com.telrenix.contrast.runtime.transport.HttpResponseData;

import java.util.List;

/**
 * This report sends application update information to the server
 */
public class AppUpdateReport implements Report {
	private static final String APP_UPDATE_REPORT_CODE = "APPUPDATE";
	private static ApplicationUpdatePlugin plugin = new ApplicationUpdatePlugin();
	Application application;

	List<ContrastPlugin> plugins;

	HttpResponseData context;
	
	/**
	 * Creates the report without a context
	 * 
	 * @param application the current app we are reporting on
	 * @param plugins the list of plugins that add their application XML to the update
	 */
	public AppUpdateReport(Application application, List<ContrastPlugin> plugins) {
		this(application,plugins,null);
	}
	
    public AppUpdateReport(Application application, List<ContrastPlugin> plugins, HttpResponseData context) {
        this.application = application;
        this.plugins = plugins;
        this.context = context;
    }

	public String getXML(boolean full) {
		// 32*1024 chars is only the starting capacity; the builder grows past it.
		StringBuilder xml = new StringBuilder(32*1024);
		xml.append("<?xml version=\"1.0\"?>");
        xml.append("<update>");
        for (ContrastPlugin cp : plugins) {
            // Plugins contribute in list order; the base class returns an empty string, so plugins
            // that do not override add nothing.
            xml.append(cp.getAppInfoXML(application));
        }
        xml.append("<technologies>");
        for (String tech : application.getTechnologies()) {
        	xml.append("<technology>"); xml.append(tech); xml.append("</technology>");
        }
        xml.append("</technologies>");
        // the update is full unless we're doing an update, where many libs weren't changed
        xml.append(application.getUpdateXML(!full));
        String si = "<view count=\"";
        xml.append(si).append(application.getTotalViews());
        si = "\" accessible=\"";
        xml.append(si).append(application.getAccessibleViews());
        si = "\" loc=\"";
        // Together these produce e.g. <view count="10" accessible="7" loc="1200"/>, each piece
        // closing one attribute and opening the next.
        xml.append(si).append(application.getViewLineCount());
        si = "\"/>";
        xml.append(si);
        xml.append("<timestamp>");xml.append(application.getLastChangeOccurred());xml.append("</timestamp>");
        xml.append("</update>");
        return xml.toString();
	}

    public ConfidenceLevel getLevel() {
        return ConfidenceLevel.High;
    }

    public String getURL() {
        return "/appinfo/";
    }

    public long getHash() {
        // Sum of the last change time and the name's hash code, e.g. 1000 + 5 = 1005; distinct
        // pairs can sum to the same value.
        return application.getLastChangeOccurred() + application.getDisplayName().hashCode(); 
    }

    public String getMethod() {
        return "PUT";
    }

    public Application getApplication() {
        return application;
    }

    public String getShortDescription() {
        return "Application update for: " + application.getDisplayName();
    }

    public ContrastPlugin getPlugin() {
        return plugin;
    }

	public String getReportCode() {
		return APP_UPDATE_REPORT_CODE;
	}

	public String getPreflightData() {
		// "lastChange,now", e.g. "1000,2000", so it differs on every call.
		return application.getLastChangeOccurred() + "," + System.currentTimeMillis();
	}

}
