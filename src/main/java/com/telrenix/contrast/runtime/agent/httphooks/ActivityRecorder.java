/*
 * Records activity for the current application at response end. The request path is normalized and
 * added only for accepted status codes. The first User-Agent value is added as a browser for every
 * request that resolves to an application.
 */
package com.telrenix.contrast.runtime.agent.httphooks;

import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.ApplicationManager;
import com.telrenix.contrast.runtime.agent.apps.Activity;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.HttpResponse;
import com.telrenix.contrast.runtime.util.UrlNormalizer;

import java.util.Arrays;
import java.util.List;

/**
 * Records the URIs and browsers seen by the web application.
 * 
 */
public class ActivityRecorder extends HttpHook {

	/** Response statuses for which the URI is recorded as activity */
	private static final List<Integer> SUCCESS_STATUSES = Arrays.asList(200, 204, 304, Integer.valueOf(0));

	@Override
	public void onResponseEnd(HttpRequest requestHandle, HttpResponse responseHandle) {
		String uri = requestHandle.getUri();
		Application app = applicationManager.current();

		if (app != null) {
			if (responseHandle != null) {
				// Status 0 is accepted along with 200, 204 and 304; any other code, such as 404 or
				// 500, is only logged as skipped.
				if (SUCCESS_STATUSES.contains(responseHandle.getStatus())) {
					// normalize url at this point
					log.debug("Adding activity for " + uri);
					app.getActivity().addUrl(UrlNormalizer.normalizeUrlPath(uri));
				} else {
					log.debug("Skipping activity adding for {} (rc={})", uri, responseHandle.getStatus());
				}
			}

			// always update the list of browsers
			String[] userAgents = (String[]) requestHandle.getHeaders().get("user-agent");
			Activity activity = app.getActivity();
			// Browsers are recorded even when the response is null or its status was skipped, and
			// only the first User-Agent value is kept.
			if (userAgents != null && userAgents.length > 0) {
				activity.addBrowser(userAgents[0]);
			}
		}
	}

	private static final ApplicationManager applicationManager = ApplicationManager.get();
	private static final Logger log = LoggerFactory.getLogger(ActivityRecorder.class);
}
