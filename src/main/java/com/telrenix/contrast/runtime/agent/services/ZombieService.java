package com.telrenix.contrast.runtime.agent.services;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.ContrastEngine;
import com.telrenix.contrast.runtime.agent.plugins.ContrastPlugin;
import com.telrenix.contrast.runtime.util.SslConfigChecker;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.lang.instrument.Instrumentation;
import java.util.List;

/**
 * This service is responsible for deciding when it is right to
 * stop the Contrast agent, i.e. when our agent's threads are the only ones
 * left running, so we basically become a zombie.
 * 
 */
public class ZombieService extends BackgroundService {
    
    // thread names beginning with this prefix will
    // be ignored by this service
    private static final String NAME_PREFIX = "Contrast";
    
    // The thread which watches for all other threads to die
    Thread watcherThread;
    
    // a flag indicating if we should keep watching or not
    boolean watching;
    
    
    @Override
    public void start(Instrumentation instr, List<ContrastPlugin> plugins) {
        watching = true;
        
        // Checks every 2 seconds whether any non-agent, non-system thread is still alive, and
        // stops the engine when none is.
        watcherThread = new Thread() {
            @Override
            public void run() {
                while (watching) {
                    // A fresh snapshot of live threads is taken on each pass.
                    Thread[] threads = Thread.getAllStackTraces().keySet().toArray(new Thread[0]);
                    
                    boolean foundGoity = false;
                    for (int i = 0; !foundGoity && i < threads.length; i++) {
                        Thread t = threads[i];
                        // Threads named with the "Contrast" prefix, this watcher included, and the
                        // listed system threads do not count as application threads.
                        if (!t.getName().startsWith(NAME_PREFIX) 
                            && !StringUtil.contains(systemThreadNames, t.getName())) {
                            logger.debug("FOUND GOING THREAD: " + t.getName());
                            foundGoity = true;
                        }
                    }
                    
                    if (!foundGoity) {
                        // ok, someone else's code has terminated, let's die too
                        try {
                            // The flag is cleared before stopping, so the loop ends even if stop
                            // throws.
                            watching = false;
                            ContrastEngine.instance().stop();
                        } catch (Exception e) {
                            logger.error("Error stopping Contrast after zombie state detected", e);
                        }
                    }
                    
                    sleepFor(2000);
                }
            }
        };
        
        watcherThread.setName(NAME_PREFIX + " Zombie Watcher");
        watcherThread.setPriority(3);
        watcherThread.setDaemon(true);
        
        // the watcher thread is only started on IBM JVMs
        if (SslConfigChecker.isIbmOrJ9Jvm()) {
            logger.info("On IBM JVM, adding zombie watcher thread.");
            watcherThread.start();
        } else {
            logger.debug("Non-IBM JVM. Skipping zombie watcher.");
        }
    }

    
    @Override
    public void stop() {
        logger.debug("Attempting to stop ZombieService");
        watching = false;
    }
    
    
    // these are thread names we'll see other system threads with
    private static final String[] systemThreadNames = {
        "Finalizer thread", "Concurrent Mark Helper", "Attach API wait loop",
        "Signal Dispatcher"
    };
    
    private static final Logger logger = Logger.getLogger(ZombieService.class);
}
