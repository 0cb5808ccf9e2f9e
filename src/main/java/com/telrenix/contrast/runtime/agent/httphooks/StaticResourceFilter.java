/*
 * Prints the PerfMetrics report at the end of each request, except when StringUtil.endsWithAny
 * matches the URI against the listed image, stylesheet, script and icon extensions.
 */
package com.telrenix.contrast.runtime.agent.httphooks;

import com.telrenix.contrast.runtime.PerfMetrics;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.HttpResponse;
import com.telrenix.contrast.runtime.util.StringUtil;

public class StaticResourceFilter extends HttpHook {

	private static final String[] STATIC_EXTENSIONS = new String[] { ".gif", ".css", ".jpg", ".png", ".js", ".ico",
			".svg" };

	@Override
	public void onResponseEnd(HttpRequest requestHandle, HttpResponse responseHandle) {
		// very naive way of blocking out static resources from
		// reporting
		if (StringUtil.endsWithAny(STATIC_EXTENSIONS, requestHandle.getUri())) {
			return;
		}

		PerfMetrics.printReport(requestHandle);
	}
}
