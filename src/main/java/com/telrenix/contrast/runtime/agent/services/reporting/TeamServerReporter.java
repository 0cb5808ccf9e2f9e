package com.telrenix.contrast.runtime.agent.services.reporting;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.container.ServerDetector;
import com.telrenix.contrast.runtime.transport.HttpRequestData;
import com.telrenix.contrast.runtime.transport.HttpReportClient;
import com.telrenix.contrast.runtime.transport.HttpResponseData;
import com.telrenix.contrast.runtime.util.HtmlEscaper;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class takes care of formatting requests and responses to the TeamServer(s).
 * 
 */
public class TeamServerReporter extends Reporter {

	// an object which can make the HTTP calls for us
	private HttpReportClient httpClient = new HttpReportClient();

	/**
	 * Returns the server response, or null on timeout or any other I/O error.
	 */
	@Override
	public HttpResponseData sendReport(Report report, ServerDetector context) {
		logger.debug("\n\nREPORT\n" + report.getShortDescription() + "\n\n");

		int statusCode = -1;
		HttpResponseData resData = null;
		
        ContrastConfig config = Contrast.currentConfig();

		URL url = config.buildUrl(report.getURL());

		try {
			HttpRequestData data = new HttpRequestData();
			// The URL goes through setMethod and the HTTP verb from report.getMethod() through
			// setContentType; requestPreflight uses the same pairing.
			data.setMethod(url.toString());

			Application app = report.getApplication();

			String appPath = app != null ? app.getPath() : "";
			String appName = app != null ? app.getDisplayName() : config.getVmId();

			data.setContentType(report.getMethod());
			data.addHeader("Application-Path", appPath);
			data.addHeader("Application-Name", appName);
			data.addHeader("Application-Language", app != null ? app.getLanguage().toString() : "");
			data.addHeader("Report-Hash", String.valueOf(report.getHash()));

			// The verbose XML, encoded as UTF-8, forms the request body.
			data.setBody(report.getXML(true).getBytes("UTF-8"));

			logger.debug("== SENDING TRACE [" + report.getHash() + "] TO: " + url.toExternalForm() + " via "
				+ report.getMethod());

			// sendReport and requestPreflight share one client, so every call on it is serialized.
			synchronized (httpClient) {
				resData = httpClient.send(data);
			}
			statusCode = resData.getStatusCode();

			logger.debug("== RECEIVED " + statusCode + " after submitting trace");
			
			// A response with an empty body is still returned to the caller.
			if (StringUtil.isEmpty(resData.getBody())) {
			    logger.debug("Empty response received");
				return resData;
			}
			
			if (config.getLogLevel() <= 1) {
				logger.debug("== BODY OF RESPONSE: "
						+ resData.getBody());
			}

			return resData;
		} catch (SocketTimeoutException e) {
			// On timeout only the non-verbose XML is logged, and null is returned.
			logger.warn("Socket timed out when sending "
					+ report.getXML(false), e);
		} catch (IOException e) {
			// we only want to report this error once
			if (!errorReported) {
				logger.error("Could not report finding to Contrast Team Server (no more errors will be reported): "
						+ e.getMessage(), e);
				errorReported = true;
			}
		}
		
		return null;
	}
 
	/**
	 * This method sends a preflight request to the TeamServer
	 * and attempts to figure out which reports to send.
	 *
	 * @param prefltReports the preflight request map / key is a sequence number, value is report object
	 * @return the list of reports approved by TeamServer through the preflight mechanism
	 * @throws IOException an I/O exception occurred communicating with TeamServer
	 */
	public List<Report> requestPreflight(Map<Integer, Report> prefltReports) throws IOException {
		// Outcomes by status: 200 approves only the keys in the body; 400-499 approves none; any
		// other status approves all. An exception from send propagates to the caller.
		List<Report> prefltPassed = new ArrayList<Report>();
		
		String xml = buildPreflightXml(prefltReports);

		HttpRequestData data = new HttpRequestData();
		ContrastConfig config = Contrast.currentConfig();

		data.setBody(xml.getBytes());
		data.setContentType("PUT");
		
		String agentRootUrl = config.buildUrl("/preflight").toExternalForm();
		data.setMethod(agentRootUrl);

		HttpResponseData resData;
		int statusCode;
		String resIds = "";

		// The status is read while the lock is held, the same way the response is obtained.
		synchronized (httpClient) {
			resData = httpClient.send(data);
			statusCode = resData.getStatusCode();

			if (statusCode == HttpURLConnection.HTTP_OK) {
				resIds = resData.getBody();
			} else if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST 
			        && statusCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
				// client errors: don't send any of the reports
				logger.debug("Received "
						+ HttpURLConnection.HTTP_UNAUTHORIZED
						+ " from server on preflight. Not sending any reports.");
			} else {
				logger.debug("Problem on server with preflight request. Allowing all reports.");
				prefltPassed.addAll(prefltReports.values());
			}
		}

		// parse resData to put only approved reports on "toSend" List
		if (!StringUtil.isEmpty(resIds)) {
			logger.debug("Received approval for following reports: " + resIds);
			// Entries are not trimmed. " 2" fails to parse and is ignored like any non-numeric
			// entry.
			String[] approved = resIds.split(",");
			Integer key;
			boolean recreateApp;
			Report report;
			
			for (String res : approved) {
				// a trailing '*' marks an app that needs to be re-created; its report is not approved now,
				// and the ReportingService queues it again until the app is
				recreateApp = res.endsWith("*");
				if (recreateApp) {
					res = res.substring(0, res.length() - 1);
				}
				
				// check if the following is a valid id
				key = parseKey(res);
				if (key != null) {
					report = prefltReports.get(key);
					
					// a report without an application has none to re-create and is sent
					if (recreateApp && report.getApplication() != null) {
						Application app = report.getApplication();
						logger.debug("Preflight response indicated to re-create app " + app.getSimpleDescription());
						app.markNotCreated();
					} else {
						prefltPassed.add(report);
					}
				}
			}

		}
		
		return prefltPassed;
	}
	
	/**
	 * Convert key from string to integer if possible.
	 *
	 * @param key the key
	 * @return the integer, or null if the key is not a number
	 */
	private Integer parseKey(String key) {
		Integer res = null;
		
		try {
			res = Integer.parseInt(key);
		} catch (Exception e) {
			// too bad, nothing to do
		}
		
		return res;
	}

	/**
	 * Builds the XML for a preflight request.
	 *
	 * @param prefltReports the preflight request map / key is a sequence number, value is report object
	 * @return the string containing the XML to be sent to the server
	 */
	private String buildPreflightXml(Map<Integer, Report> prefltReports) {
		// Each report becomes one element whose key attribute is its map key, the value the server
		// echoes back. App, path, language and data values are escaped; a null path becomes empty.
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\"?>");
		sb.append("<preflight>");

		// first build up the preflight XML
		Application app;
		String path;
		Report report;
		Integer key;
		for (Iterator<Integer> it = prefltReports.keySet().iterator(); it
				.hasNext();) {
			key = it.next();
			report = prefltReports.get(key);
			app = report.getApplication();
			path = app != null && app.getPath() != null ? app.getPath() : "";

			sb.append("<report code=\"" + report.getReportCode() + "\"");
			sb.append(" key=\"" + key + "\" ");
			sb.append(" app=\"" + HtmlEscaper.escape(app != null ? app.getDisplayName() : Contrast.currentConfig().getVmId()) + "\" ");
			sb.append(" path=\"" + HtmlEscaper.escape(path) + "\" ");
			sb.append(" language=\"" + (app != null ? HtmlEscaper.escape(app.getLanguage().toString()) : "") + "\" ");
			sb.append(" data=\"" + HtmlEscaper.escape(report.getPreflightData()) + "\"/>");

		}
		sb.append("</preflight>");
		
		String xml = sb.toString();
		logger.debug("Sending preflight XML: ");
		logger.debug(xml);
		
		return xml;
	}

	private static final Logger logger = Logger.getLogger(TeamServerReporter.class);
	/**
	 * Shared by all instances for the life of the class.
	 */
	private static boolean errorReported = false;
}
