/*
 * Appends an HTML snippet to text/html responses for non-AJAX requests at response end, writing to
 * whichever Writer or OutputStream the response exposes. The snippet is loaded once, at class
 * initialization, from a classpath resource. Loading happens only when the injection system
 * property equals "true", ignoring case. Its placeholder is then replaced with a script URL
 * derived from the configured server URL. When the property is off or the resource is missing,
 * agentHtml stays null and nothing is injected.
 */
package com.telrenix.contrast.runtime.agent.httphooks;

import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.apache.commons.lang.StringUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.HttpResponse;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;
import com.telrenix.contrast.runtime.util.ConsoleLog;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public class BrowserAgentInjector extends HttpHook {

	@Override
	public void onResponseEnd(HttpRequest requestHandle, HttpResponse responseHandle) {
		// A null agentHtml, left by a disabled or failed load, is what turns injection off here;
		// an empty snippet passes and writes nothing.
		if (injectionEnabled && agentHtml != null && !requestHandle.isAjax()) {
			String contentType = responseHandle.getContentType();
			// startsWith lets values with parameters, such as text/html;charset=UTF-8, match.
			if (contentType != null && contentType.startsWith("text/html")) {
				Object writerOrStream = responseHandle.getOutputMechanism();
				if (writerOrStream != null) {
					injectAgent(writerOrStream);
				}
			}
		}
	}

	private void injectAgent(Object writerOrStream) {
		try {
			// Output objects of any other type are ignored, and any failure while writing is
			// logged rather than thrown to the caller.
			if (writerOrStream instanceof Writer) {
				((Writer) writerOrStream).write(agentHtml);
			} else if (writerOrStream instanceof OutputStream) {
				((OutputStream) writerOrStream).write(agentHtml.getBytes());
			}
		} catch (Throwable e) {
			log.error("Couldn't inject browser agent", e);
		}
	}

	private static final boolean injectionEnabled = String.valueOf(true).equalsIgnoreCase(
			PrivilegedProperties.getSystemProperty("contrast.inject.browseragent"));
	private static final Logger log = Logger.getLogger(BrowserAgentInjector.class);

	private static String agentHtml;
	private static final String browserAgentPath = "/browserAgent.html";

	static {
		if (injectionEnabled) {
			InputStream is = HttpResponse.class.getResourceAsStream(browserAgentPath);
			if (is != null) {
				try {
					agentHtml = IOUtils.toString(is);

					// replace the location of the hud.js file
					if (!StringUtils.isEmpty(agentHtml)) {
						ContrastConfig currentConfig = Contrast.currentConfig();
						ConsoleLog.logInfo("Loaded browser agent (" + agentHtml.length() + " characters)");
						if (currentConfig != null && !currentConfig.isNotProvided()) {
							String tsurl = currentConfig.getTeamServerUrl();
							if (!StringUtil.isEmpty(tsurl)) {
								// Example: a server URL ending in /Contrast/s/ becomes one ending
								// in /Contrast/static/js/hud.js, while a URL without that segment
								// is used unchanged.
								String hudScriptUrl = tsurl.replace("/Contrast/s/", "/Contrast/static/js/hud.js");
								agentHtml = agentHtml.replace("::URL::", hudScriptUrl);
							}
						}
					} else {
						ConsoleLog.logInfo("Couldn't load browser agent. Won't inject.");
					}
				} catch (IOException e) {
					ConsoleLog.logError("Couldn't load " + browserAgentPath + " for browser agent injection.");
				}
			}
		}
	}

}
