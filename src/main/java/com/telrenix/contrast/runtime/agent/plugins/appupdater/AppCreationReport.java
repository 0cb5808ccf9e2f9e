/*
 * Report announcing a new application with a PUT to /appcreate/. Its body is always empty, its
 * hash is a constant 0 and it has no preflight data, so only the application and description tell
 * instances apart.
 */
package com.telrenix.contrast.runtime.agent.plugins.appupdater;

import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.plugins.ContrastPlugin;
import com.telrenix.contrast.runtime.agent.services.reporting.ConfidenceLevel;
import com.telrenix.contrast.runtime.agent.services.reporting.Report;

public class AppCreationReport implements Report {
    private Application application;
    private static ApplicationUpdatePlugin plugin = new ApplicationUpdatePlugin();
	private static final String APP_CREATE_REPORT_CODE = "APPCREATE";

	public AppCreationReport(Application application) {
		this.application = application;
	}

	public String getXML(boolean full) {
		return "";
	}

    public ConfidenceLevel getLevel() {
        return ConfidenceLevel.High;
    }

    public String getURL() {
        return "/appcreate/";
    }

    public long getHash() {
        return 0;
    }

    public String getMethod() {
        return "PUT";
    }

    public Application getApplication() {
        return application;
    }

    public String getShortDescription() {
        // E.g. display name "shop" and path "shop" give "App creation report for shop [/shop]".
        return "App creation report for " + application.getDisplayName() + " [/" + application.getPath() + "]";
    }

    public ContrastPlugin getPlugin() {
        return plugin;
    }

	public String getReportCode() {
		return APP_CREATE_REPORT_CODE;
	}

	public String getPreflightData() {
		return null;
	}

}
