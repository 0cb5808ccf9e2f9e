/*
 * Runs two daemon polling threads that keep applications in step with TeamServer. The updater
 * thread profiles newly resolved apps, sends app-creation reports and queues update reports for
 * apps that are dirty or stale. The activity thread sends activity reports for apps already
 * created and profiled. Both take their list from getApplicationsToUpdate, sleep before each pass
 * and loop until stop clears their flags. createAppOnServer marks an Application as created or
 * unwanted according to the server's answer, and those marks steer what both threads do with it on
 * later passes.
 */
package com.telrenix.contrast.runtime.agent.services;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.ApplicationManager;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.ContrastEngine;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.plugins.ContrastPlugin;
import com.telrenix.contrast.runtime.agent.plugins.appupdater.ActivityReport;
import com.telrenix.contrast.runtime.agent.plugins.appupdater.AppCreationReport;
import com.telrenix.contrast.runtime.agent.plugins.appupdater.AppUpdateReport;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.transport.HttpResponseData;
import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Background threads that create and update applications on TeamServer and
 * report their activity.
 */
public class ApplicationUpdateService extends BackgroundService {

    private static final ApplicationManager applicationManager = ApplicationManager.get();

    private Thread updaterThread;
    private Thread activityThread;

    /**
     * Loop flags checked at the top of each pass. stop clears them, so a thread finishes its
     * current sleep and pass before it exits.
     */
    private boolean updating;
    private boolean reportingActivity;

    @Override
    public void start(Instrumentation inst, final List<ContrastPlugin> plugins) {

        updating = true;
        reportingActivity = true;

        LOG.info("Starting background application updating threads...");

        updaterThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Sensors are deactivated once, at the start of this thread, before the polling
                // loop runs.
                EventController.deactivateSensors();

                while (updating) {

                    // The config is read before the sleep, so each pass works from the config as
                    // it was when the delay began.
                    ContrastConfig c = Contrast.currentConfig();

                    sleepFor(Contrast.getAppUpdatePollingDelay());

                    for (Application a : getApplicationsToUpdate(c)) {

                        try {
                            String name = a.getDisplayName();

                            // A resolved app that has not been profiled is profiled and sent for
                            // creation in the same pass. An app that is already profiled but not
                            // created, and not marked unwanted, gets a fresh creation report
                            // instead.
                            if (a.isResolved() && !a.isProfiled()) {
                                LOG.debug("Profiling " + name + " app.");
                                a.profile();
                                LOG.debug("Successfully profiled " + name + ". Sending appcreate.");
                                createAppOnServer(a);
                            } else if (!a.isCreatedOnServer() && a.isResolved() && !a.isUnwantedOnServer()) {
                                // If it's already profiled and marked as not
                                // being in TS, then it must have been deleted
                                // from TS. So re-create it...
                                LOG.debug("App must have been deleted on TeamServer, sending appcreate.");
                                createAppOnServer(a);
                            }

                            // Don't send reports on apps that are not ready or unwanted
                            if (a.isResolved() && !a.isUnwantedOnServer() && (a.isDirty() || a.isStale())) {
                                LOG.debug("Sending app report [dirty=" + a.isDirty() + ",stale=" + a.isStale() + "]");
                                generateAppReport(plugins, a);
                            } else {
                                LOG.debug("Not sending an app report for " + name + " [dirty=" + a.isDirty()
                                        + ",lastReport=" + a.getLastReportedTime() + ",lastChange="
                                        + a.getLastChangeOccurred() + "]");
                            }

                        } catch (Exception e) {
                            // Don't let failures in a single application take
                            // down the update thread.
                            LOG.error("Problem with app updater process", e);
                        }
                    }
                } // loop
            }
        });
        updaterThread.setName("Contrast Application Updater");
        updaterThread.setPriority(3); // low priority thread
        updaterThread.setDaemon(true); // allow VM to quit

        // The updater thread is not started when StringUtil.isFalse accepts the value of the
        // contrast.appupdate system property.
        if (StringUtil.isFalse(appUpdateProperty)) {
            LOG.warn("Disabled app updating via System property.");
        } else {
            updaterThread.start();
        }

        activityThread = new Thread(new Runnable() {
            @Override
            public void run() {

                EventController.deactivateSensors();

                while (reportingActivity) {

                    ContrastConfig c = Contrast.currentConfig();

                    sleepFor(Contrast.getAppActivityPollingDelay());

                    for (Application a : getApplicationsToUpdate(c)) {
                        // Only report activity for apps known to TeamServer
                        if (!a.isCreatedOnServer() || a.isUnwantedOnServer())
                            continue;

                        // Apps not yet resolved and profiled are skipped, even when they are
                        // already created on the server.
                        if (!a.isResolved() || !a.isProfiled())
                            continue;

                        // The report is built from the app's recorded activity. It is still sent
                        // with no activity when isStale finds the last activity report older than
                        // five minutes.
                        ActivityReport r = new ActivityReport(a);

                        // Skip if not stale and no activity
                        if (!r.hasActivity() && !isStale(a.getLastActivityReportedTime()))
                            continue;

                        r.buildXml();

                        ContrastEngine.sendRealtimeReport(r);

                        // Activity is cleared and the timestamp is set only after the report has
                        // been passed to sendRealtimeReport, whose response is not inspected here.
                        a.clearActivity();
                        a.setLastActivityReportedTime(System.currentTimeMillis());
                    }
                }
            }
        });
        activityThread.setName("Contrast Application Activity Updater");
        activityThread.setPriority(3); // low priority thread
        activityThread.setDaemon(true); // allow VM to quit

        // activityProperty holds StringUtil.isFalse of contrast.activity, so a true value here
        // means activity reporting is switched off.
        if (!activityProperty) {
            activityThread.start();
        } else {
            LOG.warn("Disabling activity reporting via System property.");
        }

    }

    @Override
    public void stop() {
        updating = false;
        reportingActivity = false;
    }

    /**
     * Returns true for 0, which an app never reported carries, and otherwise when the timestamp
     * lies before now minus 300000 ms, that is five minutes. A report sent six minutes ago is
     * stale; one sent four minutes ago is not.
     */
    boolean isStale(long lastTimestamp) {
        if (lastTimestamp == 0) {
            return true;
        }
        Date lastReport = new Date(lastTimestamp);

        long START_ACTIVITY_TIMESTAMP = 300000L;

        long dateInMillis = new Date().getTime();
        dateInMillis -= START_ACTIVITY_TIMESTAMP;
        Date activityWindow = new Date(dateInMillis);

        return (lastReport.before(activityWindow));
    }

    /**
     * Collects the managed applications plus those predefined in the config.
     */
    @SuppressWarnings("unchecked")
    List<Application> getApplicationsToUpdate(ContrastConfig config) {

        // Managed applications come first, followed by the config's predefined apps. The two lists
        // are concatenated without removing duplicates.
        List<Application> foundAppsToUpdate = new ArrayList<Application>();

        foundAppsToUpdate.addAll(applicationManager.getApplications());
        foundAppsToUpdate.addAll(config.getPredefinedApps().values());

        return foundAppsToUpdate;
    }

    void createAppOnServer(Application a) {
        HttpResponseData resp = ContrastEngine.sendRealtimeReport(new AppCreationReport(a));

        // Stays -1 when sendRealtimeReport returns null, which the switch treats as no answer from
        // the server.
        int status = -1;
        if (resp != null) {
            status = resp.getStatusCode();
        }

        String name = a.getDisplayName();

        // Both 200 and -1 mark the app as created. 409 marks it unwanted, which keeps it out of
        // the re-create branch, update reports and activity reports. Any other status sets no mark
        // at all.
        switch (status) {
        case 200:
            LOG.info("Successfully created app on TeamServer: " + name);
            a.markCreated();
            break;

        case -1:
            LOG.info("Can't send appcreate to TeamServer - nobody's answering. Marking as created.");
            a.markCreated();
            break;

        case 409:
            LOG.info("TeamServer doesn't want app " + name + " - maybe its archived?");
            a.markUnwantedOnServer();
            break;

        default:
            LOG.error("Problem creating app on TeamServer: " + name);
            break;
        }
    }

    void generateAppReport(List<ContrastPlugin> plugins, Application a) {

        String name = a.getDisplayName();

        LOG.debug("Generating app report for " + name);

        // The report is only queued here. The app is marked clean and stamped with the current
        // time at once, before the queued report is delivered, so it is not reported again until
        // it changes or goes stale.
        ContrastEngine.queueReport(new AppUpdateReport(a, plugins));

        // Mark that we don't need to send this until another change occurs
        a.markClean();
        a.setLastReportedTime(System.currentTimeMillis());

        LOG.debug("Queued app update report for " + name);
    }

    private static final String appUpdateProperty = PrivilegedProperties.getSystemProperty("contrast.appupdate");
    private static final boolean activityProperty = StringUtil.isFalse(PrivilegedProperties.getSystemProperty("contrast.activity"));
    
    private static final Logger LOG = Logger.getLogger(ApplicationUpdateService.class);

}
