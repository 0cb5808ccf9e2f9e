package com.telrenix.contrast.runtime.transport;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.util.HtmlEscaper;

import java.io.File;

/**
 * Helper class that creates the startup request sent to the TeamServer.
 */
public class StartupMessageBuilder {

    /**
     * Creates a Startup message.
     * 
     * @param config, the config object that should be used to create startup message
     * @param needsPolicy if policy needs to be downloaded from TeamServer
     * @param version of the agent
     * @param policyFile, the current policyFile.xml file on disk, null if not available
     * @return the PUT request carrying the startup message
     */
    public HttpRequestData buildStartupRequest(ContrastConfig config, boolean needsPolicy, String version,
            File policyFile) {
        // Example: "3.1.2-SNAPSHOT" becomes "3.1.2". A null version throws.
        String formattedVersion = normalizeVersion(version);
        LOG.debug("Sending out startup message: [needPolicy=" + needsPolicy + ",version=" + formattedVersion + "]");
        StringBuilder body = new StringBuilder();
        // Each optional attribute opens by closing the previous quote, and the final "\"/>" closes
        // the last one. Example: <?xml version="1.0"?><starting id="vm" needPolicy="true"
        // version="3.1.2"/>.
        body.append("<?xml version=\"1.0\"?>");
        body.append("<starting id=\"");
        body.append(HtmlEscaper.escape(config.getVmId()));
        body.append("\" needPolicy=\"");
        body.append(needsPolicy);
        body.append("\" version=\"");
        body.append(formattedVersion);
        if (policyFile != null && policyFile.exists()) {
            body.append("\" lastUpdate=\"");
            // File.lastModified gives milliseconds since the epoch.
            body.append(policyFile.lastModified());
        }
        body.append("\"/>");
        HttpRequestData startupRequest = new HttpRequestData();
        // HttpReportClient.send reads the HTTP verb from contentType and the URL from method, so
        // these two are set crosswise.
        startupRequest.setContentType("PUT");
        startupRequest.setMethod(config.buildHelloUrl().toString());
        // The body bytes use the platform default charset.
        startupRequest.setBody(body.toString().getBytes());
        return startupRequest;
    }

    /**
     * Prepares version string for transport to the TeamServer.
     * 
     * @param version to clean up
     * @return the part of the version before the first '-', or the trimmed version if there is none
     */
    private static String normalizeVersion(String version) {
        int index = version.indexOf('-');
        if (index == -1) {
            return version.trim();
        }
        // Only the no-dash branch trims. "3.1.2 -x" keeps the trailing space as "3.1.2 ".
        return version.substring(0, index);
    }

    private static final Logger LOG = Logger.getLogger(StartupMessageBuilder.class);
}
