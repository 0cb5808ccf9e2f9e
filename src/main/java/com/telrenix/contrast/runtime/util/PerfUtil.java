/*
 * Logs a warning when the span between two timestamps exceeds BLOCKING_THRESHOLD_MS, naming the
 * thread, current time, service and elapsed time. Any exception while building or logging the
 * message is swallowed.
 */
package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.util.Date;

@DontObfuscate
public class PerfUtil {

    public static void timeSync(String serviceName, long startTime, long endTime) {
        long timeTaken = endTime - startTime;
        // Only a strictly larger span warns: start 1000 and end 1150 give 150, which logs, while
        // exactly 100 does not.
        if (timeTaken > BLOCKING_THRESHOLD_MS) {
            String LS = PrivilegedProperties.getSystemProperty("line.separator");
            try {
                String m = "[DANGER - " + Thread.currentThread().getName() + " " + new Date()
                        + "] " + serviceName + " was blocking too long (" + timeTaken + " msec)" + LS;
                LOG.warn(m);

            } catch (Throwable t) {
                // ignore logging failures
            }
        }
    }

    private static int BLOCKING_THRESHOLD_MS = 100;
    private static Logger LOG = Logger.getLogger(PerfUtil.class);

}
