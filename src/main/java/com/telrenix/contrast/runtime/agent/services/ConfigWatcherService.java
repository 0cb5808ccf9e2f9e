/*
 * Runs one low-priority daemon thread that reapplies configuration overrides to the current
 * Contrast config. It applies them immediately on start and again after each pause, until stop
 * clears the running flag.
 */
package com.telrenix.contrast.runtime.agent.services;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.command.OverridesCommand;
import com.telrenix.contrast.runtime.agent.plugins.ContrastPlugin;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;

import java.lang.instrument.Instrumentation;
import java.util.List;

/**
 * Runs in background and re-applies any overrides to the Contrast config every
 * 30 seconds.
 */
public class ConfigWatcherService extends BackgroundService {

    private static final int pollIntervalSeconds = 30;

    private boolean running;

    private Thread watcherThread;

    @Override
    public void start(Instrumentation inst, final List<ContrastPlugin> plugins) {

        running = true;

        watcherThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LOG.debug("Starting config override background thread");
                // turnOffContrast is called once for this thread before the loop, where the
                // application updater threads call deactivateSensors instead.
                EventController.turnOffContrast();
                while (running) {
                    OverridesCommand.applyToConfig(Contrast.currentConfig());
                    // 30 seconds times 1000 gives a 30000 ms pause. An interrupt ends the pause
                    // early, and the loop simply runs again while running is true.
                    sleepFor(pollIntervalSeconds * 1000);
                }
            }
        });
        watcherThread.setName("Contrast Configuration Watcher");
        watcherThread.setPriority(2); // low priority thread
        watcherThread.setDaemon(true); // allow VM to quit

        watcherThread.start();
    }

    @Override
    public void stop() {
        // Only clears the flag; the thread exits after its current sleep, at the next check of
        // running.
        running = false;
    }

    private static final Logger LOG = Logger.getLogger(ConfigWatcherService.class);
}
