/*
 * Sends agent reports over HTTP to a listener on localhost. The listener's port is read from a
 * .listener file in the transit folder of the settings directory. sendReport and sendStartupHello
 * both get the base URL from getListenerUrl, which calls readListenerPort. They append a path
 * chosen by report type, or "startup", add server headers, and copy the response status and body
 * into an HttpResponseData. When no usable port is found, both return null without opening a
 * connection. isListenerAvailable checks the same file and opens a socket to the port without
 * sending anything. The static errorReported flag, shared by all instances, limits I/O error
 * logging.
 */
package com.telrenix.contrast.runtime.agent.services.reporting;

import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.apache.http.StatusLine;
import com.telrenix.contrast.org.apache.http.client.methods.CloseableHttpResponse;
import com.telrenix.contrast.org.apache.http.client.methods.HttpUriRequest;
import com.telrenix.contrast.org.apache.http.client.methods.RequestBuilder;
import com.telrenix.contrast.org.apache.http.entity.ByteArrayEntity;
import com.telrenix.contrast.org.apache.http.impl.client.DefaultHttpClient;
import com.telrenix.contrast.org.apache.http.util.EntityUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.plugins.appupdater.ActivityReport;
import com.telrenix.contrast.runtime.agent.plugins.appupdater.AppCreationReport;
import com.telrenix.contrast.runtime.agent.plugins.appupdater.AppUpdateReport;
import com.telrenix.contrast.runtime.agent.plugins.security.Finding;
import com.telrenix.contrast.runtime.container.ServerDetector;
import com.telrenix.contrast.runtime.transport.HttpResponseData;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.PrivilegedActionException;

public class LocalHttpReporter extends Reporter {

    @Override
    public HttpResponseData sendReport(Report report, ServerDetector sd) {
        if (report == null) {
            return null;
        }
        try {
            String listenerUrl = getListenerUrl();
            HttpResponseData hrd = null;

            if (listenerUrl == null) {
                return null;
            }

            // Detect which listener to write to
            if (report instanceof Finding) {
                listenerUrl += "traces";
            } else if (report instanceof AppUpdateReport) {
                listenerUrl += "appinfo";
            } else if (report instanceof ActivityReport) {
                listenerUrl += "activity";
            } else if (report instanceof AppCreationReport) {
                listenerUrl += "appcreate";
            }

            log.info("Sending " + report.getPlugin().getClass().getSimpleName()
                    + " report to local listeners if present");

            RequestBuilder reqBuilder = RequestBuilder.create(report.getMethod()).setUri(listenerUrl);
            // Application may not be available at this point
            Application app = report.getApplication();
            // Without an application, the path and language headers are empty and the name falls
            // back to the configured VM id, so the listener still receives an identifier.
            String appPath = (app != null ? app.getPath() : "");
            String appName = (app != null ? app.getDisplayName() : Contrast.currentConfig().getVmId());
            String appLanguage = (app != null ? app.getLanguage().toString() : "");
            reqBuilder = reqBuilder
                    .setHeader("Server-Name", sd.getServerName())
                    .setHeader("Server-Path", sd.getInstallDir())
                    .setHeader("Server-Type", sd.getTarget().getId())
                    .setHeader("Application-Path", appPath)
                    .setHeader("Application-Name", appName)
                    .setHeader("Application-Language", appLanguage)
                    .setHeader("Report-Hash", String.valueOf(report.getHash()));

            // The body is the report's XML encoded as UTF-8; an empty XML string adds no entity,
            // so the request goes out without a body.
            byte[] bodyBytes = report.getXML(true).getBytes("UTF-8");
            if (bodyBytes != null && bodyBytes.length > 0) {
                reqBuilder = reqBuilder.setEntity(new ByteArrayEntity(bodyBytes));
            }

            HttpUriRequest req = reqBuilder.build();
            log.info("Sending to URL: " + listenerUrl);

            CloseableHttpResponse cr = null;
            hrd = new HttpResponseData();
            // The instance's single client is used under its own lock, so concurrent sendReport
            // calls on one reporter run one at a time, and each reads its response body before the
            // next request starts.
            synchronized (client) {
                cr = client.execute(req);
                String body = EntityUtils.toString(cr.getEntity());
                StatusLine statusLine = cr.getStatusLine();
                hrd.setStatusCode(statusLine.getStatusCode());
                hrd.setBody(body);
                hrd.setStatusLine(statusLine.toString());
            }
            // A successful send clears the shared flag so that the next I/O failure is logged
            // again.
            errorReported = false;
            return hrd;
        } catch (SocketTimeoutException se) {
            log
                .warn("Socket timed out when sending to local HTTP listener"
                        + report.getXML(false),
                    se);
        } catch (IOException ie) {
            // Only the first error is logged until a report succeeds again
            if (!errorReported) {
                log
                    .error("Could not report finding to local HTTP listener (no more errors will be reported): "
                            + ie.getMessage(), ie);
                errorReported = true;
            }
        }
        return null;
    }

    /**
     * Sends a startup hello to the local listener
     */
    public static HttpResponseData sendStartupHello(ServerDetector serverDetector) {
        try {
            String listenerUrl = getListenerUrl();

            if (listenerUrl == null) {
                return null;
            }
            listenerUrl += "startup";

            RequestBuilder reqBuilder = RequestBuilder.create("PUT").setUri(listenerUrl);

            reqBuilder = reqBuilder
                    .setHeader("Server-Name", serverDetector.getServerName())
                    .setHeader("Server-Path", serverDetector.getInstallDir())
                    .setHeader("Server-Type", serverDetector.getTarget().getId());

            HttpUriRequest req = reqBuilder.build();
            log.info("Sending Plugin Hello to URL: " + listenerUrl);

            CloseableHttpResponse cr = new DefaultHttpClient().execute(req);
            HttpResponseData hrd = new HttpResponseData();
            String body = EntityUtils.toString(cr.getEntity());
            StatusLine statusLine = cr.getStatusLine();
            hrd.setStatusCode(statusLine.getStatusCode());
            hrd.setBody(body);
            hrd.setStatusLine(statusLine.toString());
            return hrd;
        } catch (SocketTimeoutException se) {
            log.warn("Socket timed out when sending startup to local HTTP listener: " + se.getMessage(), se);
        } catch (IOException ie) {
            log.error("Could not report startup to local HTTP listener (no more errors will be reported): "
                    +
                    ie.getMessage(), ie);
        }
        return null;
    }

    /**
     * Checks if the listener is available, does not actually try to
     * send reports, but does a quick check of the .listener file
     * and tries to open a socket on the designated port
     * 
     * @return true if the listener found, false if not
     */
    public boolean isListenerAvailable() {
        Socket s = null;
        try {
            int port = readListenerPort(); // -1 if the .listener file does not exist
            boolean listenerFound = true;
            if (port == -1) {
                listenerFound = false;// not listening
            } else {
                // A null host makes Socket connect to the loopback address; a refused connection
                // throws IOException, so the method returns false, and the probe socket is closed
                // in the finally block.
                s = new Socket((String) null, port); // IOException will occur here if not listening
            }

            return listenerFound;
        } catch (IOException ioex) {
            return false;
        } finally {
            IOUtils.closeQuietly(s);
        }
    }

    private static String getListenerUrl() throws IOException {
        int port = readListenerPort();
        if (!(0 < port && port < 65536)) {
            return null; // not listening
        }
        return String.format(listenerUrlFormat, readListenerPort());
    }

    /**
     * Reads the whole .listener file, trims whitespace such as a trailing newline, and parses the
     * rest as the port; returns -1 when the file does not exist. Content that is not an integer
     * makes Integer.valueOf throw NumberFormatException, which the callers' IOException handlers
     * do not catch.
     */
    private static int readListenerPort() throws IOException {
        try {
            // contrast/transit
            File settingsDir = Contrast.getSettingsDir();
            File transitDir = new File(settingsDir, "transit");
            File listenerFile = new File(transitDir, ".listener");

            // listener file does not exist
            if (!listenerFile.exists()) {
                return -1;
            }

            // .listener content is just a number representing a port
            FileReader fr = new FileReader(listenerFile);
            try {
                String lp = IOUtils.toString(fr);
                return Integer.valueOf(lp.trim());
            } finally {
                IOUtils.closeQuietly(fr);
            }

        } catch (PrivilegedActionException pe) {
            throw new IOException("Unable to access .listener file for plugin");
        }
    }

    private static final Logger log = Logger.getLogger(LocalHttpReporter.class);
    /**
     * Used only by sendReport, always under its own monitor; sendStartupHello creates its own
     * client instead.
     */
    private DefaultHttpClient client = new DefaultHttpClient();
    private static String listenerUrlFormat = "http://localhost:%d/Contrast/s/";
    /**
     * Because it is static, one failure suppresses error logs across all LocalHttpReporter
     * instances until any of them succeeds.
     */
    private static boolean errorReported = false; // if error reported, don't report more
}
