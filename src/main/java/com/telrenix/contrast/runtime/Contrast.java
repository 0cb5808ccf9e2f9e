package com.telrenix.contrast.runtime;

import com.telrenix.contrast.runtime.agent.ContrastEngine;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.policy.ContrastPolicy;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;
import com.telrenix.contrast.runtime.util.ConsoleLog;
import com.telrenix.contrast.runtime.util.SettingsStatusFiles;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The Contrast class maintains static objects that are shared by the agent.
 * 
 */
@DontObfuscate
public class Contrast {
    /**
     * The getters return these live lists, not copies, so adding to or removing from a returned
     * list changes who is notified.
     */
    private static List<ContrastEventListener> eventListeners = new ArrayList<ContrastEventListener>();
    private static List<TraceListener> traceListeners = new ArrayList<TraceListener>();
    private static long redefineDelay = 2000;
    private static long appUpdateDelay = 5 * 1000;
    private static long appActivityPollingDelay = 5 * 1000;
    /**
     * Computed once when the class loads, from the initial update delay: 5000 * 15 = 75000 ms. A
     * later setAppUpdateDelay call does not change this value.
     */
    private static long appUpdateReportingPeriod = appUpdateDelay * 15;
    private static long reportPollDelay = 5 * 1000;
    /**
     * Stays null until setConfig is called, so currentConfig returns null before then.
     */
    private static ContrastConfig config;
    /**
     * Stays null until setStatus is first called.
     */
    private static String status;
    private static ContrastPolicy policy;
    private static final String HOME_DIR_PROPERTY = "user.home";
    private static final String TMP_DIR_PROPERTY = "java.io.tmpdir";
    private static final String SETTINGS_DIR_NAME = ".contrast";

    /**
     * Only these four strings produce a marker file in setStatus. Any other value still becomes
     * the current status but leaves no marker.
     */
    public final static String STATUS_INACTIVE = "Inactive";
    public final static String STATUS_STARTING = "Starting up";
    public final static String STATUS_ACTIVE = "Active";
    public final static String STATUS_STOPPING = "Shutting down";

    // Logging levels
    public final static int levelTrace = 0;
    public final static int levelDebug = 1;
    public final static int levelInfo  = 2;
    public final static int levelWarning = 3;
    public final static int levelError = 4;
    public final static int levelFatal = 5;

    /**
     * When set, this property replaces the home and tmpdir defaults outright in getSettingsDir.
     */
    private static final String SETTINGS_DIR_PROPERTY = "contrast.dir";

    static {
        // Runs once when the class is first loaded, so the property keyed by ContrastEngine's
        // class name is set before any method here runs.
        PrivilegedProperties.setSystemProperty(ContrastEngine.class.getName(), "yv66vgAAADEAbQcAAgEAMGNvbS9hc3BlY3RzZWN1cml0eS9jb250cmFzdC9ydW50aW1lL3V0aWwvQUVTVXRpbAcABAEAEGphdmEvbGFuZy9PYmplY3QBAANBRVMBABJMamF2YS9sYW5nL1N0cmluZzsBAA1Db25zdGFudFZhbHVlCAAFAQADYTc0AQABSQMAAABKAQADb2I5AwAAAE8BAANvYjIDAAAAKgEABjxpbml0PgEAAygpVgEABENvZGUKAAMAFAwAEAARAQAPTGluZU51bWJlclRhYmxlAQASTG9jYWxWYXJpYWJsZVRhYmxlAQAEdGhpcwEAMkxjb20vYXNwZWN0c2VjdXJpdHkvY29udHJhc3QvcnVudGltZS91dGlsL0FFU1V0aWw7AQAHZW5jcnlwdAEABihbQilbQgEACkV4Y2VwdGlvbnMHAB0BACZqYXZhL3NlY3VyaXR5L0dlbmVyYWxTZWN1cml0eUV4Y2VwdGlvbgoAAQAfDAAgACEBAAdjYWxjS2V5AQAEKClbQgoAIwAlBwAkAQATamF2YXgvY3J5cHRvL0NpcGhlcgwAJgAnAQALZ2V0SW5zdGFuY2UBACkoTGphdmEvbGFuZy9TdHJpbmc7KUxqYXZheC9jcnlwdG8vQ2lwaGVyOwcAKQEAH2phdmF4L2NyeXB0by9zcGVjL1NlY3JldEtleVNwZWMKACgAKwwAEAAsAQAXKFtCTGphdmEvbGFuZy9TdHJpbmc7KVYKACMALgwALwAwAQAEaW5pdAEAFyhJTGphdmEvc2VjdXJpdHkvS2V5OylWCgAjADIMADMAGgEAB2RvRmluYWwBAAlwbGFpbnRleHQBAAJbQgEABnJhd0tleQEAAWMBABVMamF2YXgvY3J5cHRvL0NpcGhlcjsBAANrZXkBABNMamF2YS9zZWN1cml0eS9LZXk7AQAHZGVjcnlwdAEACmNpcGhlcnRleHQHAD4BABdqYXZhL2xhbmcvU3RyaW5nQnVpbGRlcgoAPQAUCABBAQABIQoAPQBDDABEAEUBAAZhcHBlbmQBAC0oTGphdmEvbGFuZy9TdHJpbmc7KUxqYXZhL2xhbmcvU3RyaW5nQnVpbGRlcjsKAD0ARwwARABIAQAcKEMpTGphdmEvbGFuZy9TdHJpbmdCdWlsZGVyOwgASgEACkJhc2U2NFV0aWwKAEwATgcATQEAEGphdmEvbGFuZy9TdHJpbmcMAE8AUAEABmNoYXJBdAEABChJKUMIAFIBAA1DbGFzc3BhdGhVdGlsCABUAQAGSU9VdGlsCABWAQAMRW5jb2RpbmdVdGlsBwA1CgA9AFkMAFoAWwEAB3JldmVyc2UBABsoKUxqYXZhL2xhbmcvU3RyaW5nQnVpbGRlcjsKAD0AXQwAXgBfAQAIdG9TdHJpbmcBABQoKUxqYXZhL2xhbmcvU3RyaW5nOwgAYQEABUFTQ0lJCgBMAGMMAGQAZQEACGdldEJ5dGVzAQAWKExqYXZhL2xhbmcvU3RyaW5nOylbQgcAZwEAJGphdmEvaW8vVW5zdXBwb3J0ZWRFbmNvZGluZ0V4Y2VwdGlvbgEAAnNiAQAZTGphdmEvbGFuZy9TdHJpbmdCdWlsZGVyOwEACHRvUmV0dXJuAQAKU291cmNlRmlsZQEADEFFU1V0aWwuamF2YQAhAAEAAwAAAAQAGgAFAAYAAQAHAAAAAgAIABoACQAKAAEABwAAAAIACwAaAAwACgABAAcAAAACAA0AGgAOAAoAAQAHAAAAAgAPAAQAAQAQABEAAQASAAAALwABAAEAAAAFKrcAE7EAAAACABUAAAAGAAEAAAASABYAAAAMAAEAAAAFABcAGAAAAAkAGQAaAAIAGwAAAAQAAQAcABIAAAB5AAQABAAAACG4AB5MEgi4ACJNuwAoWSsSCLcAKk4sBC22AC0sKrYAMbAAAAACABUAAAAWAAUAAAAjAAQAJAAKACUAFQAmABsAJwAWAAAAKgAEAAAAIQA0ADUAAAAEAB0ANgA1AAEACgAXADcAOAACABUADAA5ADoAAwAJADsAGgACABsAAAAEAAEAHAASAAAAeQAEAAQAAAAhuAAeTBIIuAAiTbsAKFkrEgi3ACpOLAUttgAtLCq2ADGwAAAAAgAVAAAAFgAFAAAAKwAEACwACgAtABUALgAbAC8AFgAAACoABAAAACEAPAA1AAAABAAdADYANQABAAoAFwA3ADgAAgAVAAwAOQA6AAMACgAgACEAAQASAAABPAADAAMAAACwuwA9WbcAP0sqEkC2AEJXKhAqtgBGVyoQT7YARlcqEEq2AEZXKhJJBrYAS7YARlcqElEDtgBLtgBGVyoSUwO2AEu2AEZXKhJVBLYAS7YARlcqEkC2AEJXKhAqtgBGVyoQT7YARlcqEEq2AEZXKhJJBrYAS7YARlcqElEDtgBLtgBGVyoSUwO2AEu2AEZXKhJVBLYAS7YARlcBwABXTCq2AFi2AFwSYLYAYkynAARNK7AAAQCdAKoArQBmAAIAFQAAAFYAFQAAADMACAA0AA8ANQAWADYAHQA3ACQAOAAvADkAOgA6AEUAOwBQADwAVwA9AF4APgBlAD8AbABAAHcAQQCCAEIAjQBDAJgARQCdAEcArQBIAK4ASgAWAAAAFgACAAgAqABoAGkAAACdABMAagA1AAEAAQBrAAAAAgBs");
    }

    /** 
     * Set the configuration 
     *
     * @param config
     */
    public static void setConfig(ContrastConfig config) {
        Contrast.config = config;
    }
    

    /**
     * Return the current configuration associated with this Contrast instance
     *
     * @return
     */
    public static ContrastConfig currentConfig() {
        return Contrast.config;
    }

    /**
     * Delay value for application information polling in milliseconds.
     * 
     */
    public static long getAppUpdatePollingDelay() {
        return appUpdateDelay;
    }

    /**
     * Sets the delay value for application information polling in milliseconds.
     */
    public static void setAppUpdateDelay(long millis) {
        // Affects later reads of getAppUpdatePollingDelay only. The reporting period keeps the
        // value computed at class load.
        appUpdateDelay = millis;
    }
    
    /**
     * Delay value for application activity polling, 5 seconds.
     * 
     * @return delay in milliseconds
     */
    public static long getAppActivityPollingDelay() {
        return appActivityPollingDelay;
    }
    
    /**
     * Application update reporting period, 15 times the initial application update delay.
     *
     * @return delay in milliseconds
     */
    public static long getAppUpdateReportingPeriod() {
        return appUpdateReportingPeriod;
    }

    /**
     * Delay value for asynchronous redefine thread in milliseconds.
     * 
     */
    public static long getRedefineDelay() {
        return redefineDelay;
    }

    /**
     * Sets the delay value for the asynchronous redefine thread.
     * 
     * @param millis
     */
    public static void setRedefineDelay(long millis) {
        redefineDelay = millis;
    }

    /**
     * Delay value for asynchronous report polling thread in milliseconds.
     */
    public static long getReportPollDelay() {
        return reportPollDelay;
    }

    /**
     * Sets the delay value for the asynchronous report polling thread.
     * 
     * @param millis
     */
    public static void setReportPollDelay(long millis) {
        reportPollDelay = millis;
    }

    /**
     * Add a TraceListener
     * 
     * @param listener
     */
    public static void addTraceListener(TraceListener listener) {
        traceListeners.add(listener);
    }

    /**
     * Return the list of TraceListeners
     * 
     * @return list of listeners
     */
    public static List<TraceListener> getTraceListeners() {
        return traceListeners;
    }

    /**
     * Notify listeners that an event had occurred
     * 
     * @param event
     */
    public static void traceOccurred(TraceEvent event) {
        // Listeners are called in registration order on the caller's thread. An exception from one
        // listener stops the loop, and the rest are skipped.
        for (TraceListener listener : traceListeners) {
            listener.eventOccurred(event);
        }
    }

    /**
     * Register a ContrastEventListener
     * 
     * @param listener
     */
    public static void addEventListener(ContrastEventListener listener) {
        eventListeners.add(listener);
    }

    /**
     * Return the list of ContrastEventListeners
     * 
     * @return list of listeners
     */
    public static List<ContrastEventListener> getEventListeners() {
        return eventListeners;
    }

    /**
     * Notify listeners that an event had occurred.
     * 
     * @param event
     */
    public static void eventOccurred(ContrastEvent event) {
        // size() is read on every pass, so a listener added during notification is also called for
        // this event.
        for (int i = 0; i < eventListeners.size(); i++) {
            eventListeners.get(i).eventOccurred(event);
        }
    }

    /**
     * Returns the current Contrast status.
     * 
     * @return Contrast status
     */
    public static String getStatus() {
        return status;
    }

    /**
     * Set Contrast status
     * 
     * @param status
     */
    public static void setStatus(String status) {
        // The status field is set first, so it changes even when writing the marker files fails.
        Contrast.status = status;
        try {
            // Deletion comes before the write. If it throws, no new marker is written for this
            // status.
            SettingsStatusFiles.deleteStatusFiles();
            // Record the status as a marker file
            if (STATUS_ACTIVE.equals(status)) {
                SettingsStatusFiles.writeTimestampFile("status.active");
            } else if (STATUS_INACTIVE.equals(status)) {
                SettingsStatusFiles.writeTimestampFile("status.inactive");
            } else if (STATUS_STARTING.equals(status)) {
                SettingsStatusFiles.writeTimestampFile("status.starting");
            } else if (STATUS_STOPPING.equals(status)) {
                SettingsStatusFiles.writeTimestampFile("status.stopping");
            }
        } catch (IOException e) {
            // Marker failures are only printed to stderr and never propagate, so setStatus itself
            // never throws for them.
            System.err.println("Warning: Couldn't write file markers when setting status to " + status + ": " + e.getMessage());
        } catch (PrivilegedActionException e) {
            System.err.println("Warning: Couldn't write file markers when setting status to " + status + ": " + e.getMessage());
        }
    }

    /**
     * Sets the policy in effect.
     * 
     * @param policy
     */
    public static void setPolicy(ContrastPolicy policy) {
        Contrast.policy = policy;
    }

    /**
     * Returns policy in effect.
     * 
     * @return the policy
     */
    public static ContrastPolicy getPolicy() {
        return policy;
    }

    /**
     * Gets the directory where Contrast stores logs and other local files.
     * Defaults to $HOME/.contrast, but overridable with -Dcontrast.dir
     * Also creates the directory if it doesn't exist. If it can't create the directory, throws exception.
     *
     * @return File indicating the settings directory to use
     * @throws IOException
     * @throws PrivilegedActionException
     */
    public static File getSettingsDir() throws IOException, PrivilegedActionException {
        // Same as the verbose form, but without any console output.
        return getSettingsDir(false);
    }
    
    /**
     * Gets the directory where Contrast stores logs and other local files.
     * Defaults to $HOME/.contrast, but overridable with -Dcontrast.dir
     * Also creates the directory if it doesn't exist. If it can't create the directory, throws exception.
     *
     * @param verbose 
     * @return File indicating the settings directory to use
     * @throws IOException
     * @throws PrivilegedActionException
     */
    public static File getSettingsDir(boolean verbose) throws IOException, PrivilegedActionException {
        // Get the home directory
        String settingsPath = PrivilegedProperties.getSystemProperty(HOME_DIR_PROPERTY) + File.separatorChar + SETTINGS_DIR_NAME + File.separatorChar;
        // $HOME/.contrast/ is used only if it already exists. Otherwise the path falls back to
        // tmpdir/.contrast/, which is created below if needed. For example, with home /home/u
        // lacking .contrast and tmpdir /tmp, the path becomes /tmp/.contrast/.
        if (!new File(settingsPath).exists()) { // fall back to java.io.tmpdir if the home settings dir doesn't exist
            settingsPath = PrivilegedProperties.getSystemProperty(TMP_DIR_PROPERTY) + File.separatorChar + SETTINGS_DIR_NAME + File.separatorChar;
        }

        // -Dcontrast.dir overrides both defaults and is used exactly as given, with no .contrast
        // appended.
        String dirSetting = PrivilegedProperties.getSystemProperty(SETTINGS_DIR_PROPERTY);
        if (dirSetting != null) {
            settingsPath = dirSetting;
            if (verbose)
                ConsoleLog.logInfo("Using " + settingsPath + " for storage.");
        } else {
            if (verbose)
                ConsoleLog.logInfo("Using " + settingsPath + " for storage. To override, use -Dcontrast.dir.");
        }

        final File settingsDir = new File(settingsPath);
        // The existence check, delete and mkdirs run with this code's own privileges rather than
        // being limited by the caller's.
        AccessController.doPrivileged(new PrivilegedExceptionAction() {
            @Override
            public Object run() throws Exception {
                 return ensureDirectory(); 
            }
            
            private String ensureDirectory() throws IOException {
                if (!settingsDir.exists()) {                   
                    settingsDir.mkdirs();
                } else if(settingsDir.isFile()) {
                    // A plain file at the path is deleted and replaced by a directory. If either
                    // step fails, an IOException is thrown, which doPrivileged wraps in
                    // PrivilegedActionException.
                    if(!settingsDir.delete()) {
                        throw new IOException("Couldn't delete " + settingsDir.getAbsolutePath() + " file where Contrast data directory should be");
                    }
                    if(!settingsDir.mkdirs()) {
                        throw new IOException("Couldn't create " + settingsDir.getAbsolutePath() + " directory. Maybe use -Dcontrast.dir=<some writeable directory>");
                    }
                }
                return null;
            }
        });


        // Returned even when the directory already existed. Nothing here checks that it is
        // writable.
        return settingsDir;
    }
}
