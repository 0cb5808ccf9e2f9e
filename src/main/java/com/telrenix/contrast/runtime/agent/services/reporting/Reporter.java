/*
 * Base type for report senders, which take a report and the detected server; the subclasses shown
 * return null when nothing was sent.
 */
package com.telrenix.contrast.runtime.agent.services.reporting;

import com.telrenix.contrast.runtime.container.ServerDetector;
import com.telrenix.contrast.runtime.transport.HttpResponseData;

public abstract class Reporter {

    public abstract HttpResponseData sendReport(Report report, ServerDetector sd);
}
