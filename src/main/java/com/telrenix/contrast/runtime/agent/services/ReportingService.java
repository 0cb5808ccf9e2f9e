package com.telrenix.contrast.runtime.agent.services;

import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.plugins.ContrastPlugin;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.agent.services.reporting.LocalFileReporter;
import com.telrenix.contrast.runtime.agent.services.reporting.LocalHttpReporter;
import com.telrenix.contrast.runtime.agent.services.reporting.Report;
import com.telrenix.contrast.runtime.agent.services.reporting.TeamServerReporter;
import com.telrenix.contrast.runtime.container.ServerDetector;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.transport.HttpResponseData;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The ReportingService is responsible for sending reports to the TeamServer
 * and/or to the local results directory.
 * 
 */
public class ReportingService extends BackgroundService {

	// a cache of "hashes" for traces generated
	private Map<Long, Long> reportedHashes = new HashMap<Long, Long>();
	
	// a queue of reports generated
	private Queue<Report> reportQueue = new ConcurrentLinkedQueue<Report>();
	
	// the thread which sends queued reports
	private Thread reportingThread;
	
	// the thread which clears the trace map
	private Thread purgeThread;
	
	// indicates if this service is running or not
	private boolean running;

	// the server context
	private ServerDetector context;

	// object responsible for reporting to the TeamServer
	private TeamServerReporter teamServerReporter;

	// object responsible for reporting to the local filesystem
	private LocalFileReporter localReporter;

	// object responsible for reporting to the local HTTP server for auditing
	private LocalHttpReporter auditRecorder;

	/**
	 * Creates a new instance of {@code ReportingService} object.
	 * 
	 * @param context
	 *            an object representing the server-in-use context
	 */
	public ReportingService(ServerDetector context) {
		// With no TeamServer configuration there is no server reporter. Queued reports are then
		// drained and passed only to the audit listener. They are never sent to a server or saved
		// locally.
		this.context = context;
		teamServerReporter = Contrast.currentConfig().isNotProvided() ? null : new TeamServerReporter();
		localReporter = new LocalFileReporter();
		auditRecorder = new LocalHttpReporter();
	}

	@Override
	public void start(Instrumentation instr, List<ContrastPlugin> plugins) {
		// The flag is set before either thread starts so that both loops run. Clearing it in stop
		// ends each loop after its current sleep.
		running = true;

		reportingThread = new Thread() {
			@Override
			public void run() {
				// don't capture events generated here
				EventController.turnOffContrast();

				while (running) {
					// Catching every exception keeps the reporting thread alive after one failed
					// batch; the next pass retries with whatever is queued.
					try {
						sendPendingReports();
					} catch (Exception e) {
						logger.error("Problem sending reports to Contrast TeamServer", e);
					}

					sleepFor(Contrast.getReportPollDelay());
				}

				logger.info("Stopped reporting thread.");
			}
		};

		// background thread which clears the entire map after X seconds
		purgeThread = new Thread() {
			@Override
			public void run() {
				int i = 0;

				// don't capture events generated here
				EventController.turnOffContrast();

				while (running) {
					try {
						int before = EventController.getSize();
						logger.debug("Clearing with {} traces", before);
						EventController.clearTraceMap();
						int after = EventController.getSize();
						logger.debug("Traces remaining: {}", after);
					} catch (Exception e) {
						logger.error("Problem clearing trace maps", e);
					}

					// The trace map is cleared every 30 seconds, however many traces it holds.
					sleepFor(30000);
				}

				logger.info("Stopped purging trace map thread.");
			}
		};

		logger.info("Starting reporting thread...");
		reportingThread.setName("Contrast Reporting");
		reportingThread.setPriority(2);
		// Daemon threads, so the agent's background work never keeps the JVM from exiting.
		reportingThread.setDaemon(true);
		reportingThread.start();

		purgeThread.setName("Contrast Cleanup");
		purgeThread.setPriority(2);
		purgeThread.setDaemon(true);

		logger.info("Starting trace purging thread...");
		purgeThread.start();
	}

	/**
	 * Stops the background threads by clearing the running flag, which makes
	 * them leave their loops.
	 */
	@Override
	public void stop() {
		running = false;
	}

	/**
	 * This method queues a report for sending to TeamServer(s).
	 * 
	 * @param report
	 *            the report
	 */
	private synchronized void queueReport(Report report) {
		// Duplicate suppression is keyed by report hash and stores the millisecond time the hash
		// was last queued. With a dupe delay of 60: if last queued at 10,000 ms, a copy at 70,999
		// gives 60,999 / 1000 = 60, which is at most 60, so it is dropped. A copy at 71,000 gives
		// 61 and is queued.
		long hash = report.getHash();
		long now = System.currentTimeMillis();

		Long lastReportTime = reportedHashes.get(hash);
		if (lastReportTime != null) {
			long dupeDelay = Contrast.currentConfig().getDupeDelay();
			if ((now - lastReportTime) / 1000 <= dupeDelay) {
				logger.info("Trace {} already reported to server: {}", hash, report.getShortDescription());
				return;
			}
			logger.info("Trace {} already reported to server, but delay has expired: {}", hash, report
				.getShortDescription());
		}

		logger.info("Trace {} added to reporting queue: {}", hash, report.getShortDescription());
		// The timestamp is refreshed only when a report is actually queued. Dropped duplicates do
		// not extend the suppression window.
		reportedHashes.put(hash, now);
		reportQueue.add(report);
	}

	/**
	 * This method will send pending reports to various reporting mechanisms.
	 */
	private void sendPendingReports() {
		int count = 0;
		List<Report> held = new ArrayList<Report>();
		List<Report> processed = new ArrayList<Report>();
		// Debug output is produced only at log level 1 or lower.
		boolean debug = Contrast.currentConfig().getLogLevel() <= 1;

		Report report;
		while ((report = reportQueue.poll()) != null) {
			Application app = report.getApplication();
			// A report is held back while its app is resolved and not yet profiled, or not yet created on
			// the server (unless the server refused it). A null app counts as ready to send.
			if (app == null || !app.isResolved() || app.isProfiled() && (app.isCreatedOnServer() || app.isUnwantedOnServer())) {
				processed.add(report);
			} else {
				held.add(report);
			}

			// Every polled report reaches the audit listener, held ones included. A held report is
			// therefore passed to it again on each later pass until it is processed.
			if (auditRecorder.isListenerAvailable()) {
				auditRecorder.sendReport(report, context);
			}
		}

		// add back the reports we're still holding until app resolution and creation
		int heldSize = held.size();
		if (heldSize > 0) {
			// Held reports are re-added only after polling finishes. Re-adding them inside the
			// loop would make poll return them again and the loop would never end.
			reportQueue.addAll(held);
			if (debug) {
				logger.debug("Held back " + heldSize + " reports until app resolution.");
			}
		}

		if (processed.size() == 0) {
			return;
		}

		// don't send any more if we have no report generator in place
		if (teamServerReporter == null) {
			return;
		}

		List<Report> reportsToSend = new ArrayList<Report>();

		// get approval on batch from the TeamServer
		Map<Integer, Report> prefltReports = new HashMap<Integer, Report>();
		// Keys run 0..n-1 in batch order; the server's preflight reply names reports by these
		// keys.
		int key = 0;
		for (Report r : processed) {
			// only do preflight if required
			if (r.getPreflightData() != null) {
				prefltReports.put(key++, r);
			} else {
				reportsToSend.add(r);
			}
		}

		// If the preflight call fails with an I/O error, every preflight report is sent without
		// approval.
		if (!prefltReports.isEmpty()) {
			try {
				List<Report> approved = teamServerReporter.requestPreflight(prefltReports);
				reportsToSend.addAll(approved);
				// a report whose app the server asked to re-create is queued again and held until it is
				for (Report r : prefltReports.values()) {
					Application app = r.getApplication();
					if (app != null && app.isResolved() && !app.isCreatedOnServer() && !app.isUnwantedOnServer()
							&& !approved.contains(r)) {
						reportQueue.add(r);
					}
				}
			} catch (IOException e) {
				if (debug) {
					logger.debug("Problem asking for preflight acceptance of reports - adding all to approved list", e);
				}
				reportsToSend.addAll(prefltReports.values());
			}
		}

		// now loop through the approved reports and send them
		for (Report r : reportsToSend) {
			// first send it along to the server, then to the filesystem if configured
			HttpResponseData resData = teamServerReporter.sendReport(r, context);
			
			// -1 means no response at all. OnError mode saves locally only in that case, not on an
			// HTTP error status.
			int statusCode = resData != null ? resData.getStatusCode() : -1;
			
			if ((Contrast.currentConfig().getLocalResultsMode().equals(ContrastConfig.SaveReportMode.OnError) && statusCode == -1) || 
			    (Contrast.currentConfig().getLocalResultsMode().equals(ContrastConfig.SaveReportMode.Always))) {
			    localReporter.sendReport(r, context);
			}
			
			key++; // only for counting
		}

		// log something if at trace level
		if (Contrast.currentConfig().getLogLevel() <= 0) {
			logger.trace("Sent out " + key + " traces to server");
		}
	}

	/**
	 * Sends a single report out to external reporting mechanisms.
	 * 
	 * @param report
	 *            the report
	 * @return the http response data
	 */
	public HttpResponseData sendReport(Report report) {
		Application app = report.getApplication();
		HttpResponseData resData = null;

		// The queue's readiness rule without the creation on the server (appcreate comes this way). A report
		// that is not ready is skipped, not queued, and null is returned; the audit listener still gets it.
		if (app == null || !app.isResolved() || app.isProfiled()) {
			if (teamServerReporter != null) {
				resData = teamServerReporter.sendReport(report, context);
				
				int statusCode = resData != null ? resData.getStatusCode() : -1;
				
				if ((Contrast.currentConfig().getLocalResultsMode().equals(ContrastConfig.SaveReportMode.OnError) && statusCode == -1) || 
	               (Contrast.currentConfig().getLocalResultsMode().equals(ContrastConfig.SaveReportMode.Always))) {
	              localReporter.sendReport(report, context);
	          }
			}
		} else {
			logger.debug("Couldn't send report (" + report.getShortDescription() + ") because app not resolved yet.");
		}

		if (auditRecorder.isListenerAvailable()) {
			auditRecorder.sendReport(report, context);
		}

		return resData;
	}

	/**
	 * This method logs the details of a report and adds it to the reporting
	 * queue if it needs to be reported.
	 * 
	 * @param report
	 *            the generated report
	 */
	public void submitReport(Report report) {
		// Without an application, the VM id stands in as the name in the debug output.
		ContrastConfig config = Contrast.currentConfig();
		String appName = config.getVmId();
		if (report.getApplication() != null) {
			appName = report.getApplication().getDisplayName();
		}

		if (config.getLogLevel() <= 1) {
			logger.debug("\ngetApplication:\n" + appName + "\n\n");
			logger.debug("\ngetMethod:\n" + report.getMethod() + "\n");
			logger.debug("\ngetURL()\n" + report.getURL() + "\n\n");
			logger.debug("\ngetLevel()\n" + report.getLevel() + "\n\n");
			logger.debug("\ngetPlugin()\n" + report.getPlugin() + "\n\n");
			// The XML is only built when debug logging is on, so the cost is paid only then.
			logger.debug("\ngetXML()\n" + report.getXML(false) + "\n\n");
		}

		queueReport(report);
	}

	private static final Logger logger = LoggerFactory.getLogger(ReportingService.class);
}
