/*
 * Reporter that drops every report: sendReport always returns null, the same result callers get
 * when nothing was sent.
 */
package com.telrenix.contrast.runtime.agent.services.reporting;

import com.telrenix.contrast.runtime.container.ServerDetector;
import com.telrenix.contrast.runtime.transport.HttpResponseData;

public class NullReporter extends Reporter {

    @Override
    public HttpResponseData sendReport(Report report, ServerDetector sd) {
        return null;
    }

}
