/*
 * Writes timestamped lines to the console: logInfo goes to standard output and logError to
 * standard error. Each line is the fixed prefix, the current Date's toString form, one space, then
 * the message.
 */
package com.telrenix.contrast.runtime.util;

import java.util.Date;

/**
 * Minimal standard console logging utilities.
 *
 */
public class ConsoleLog {

    public static void logInfo(String message) {
        System.out.print(LOG_PREFIX);
        System.out.print(new Date());
        System.out.print(" ");
        System.out.println(message);
    }

    public static void logError(String message) {
        System.err.print(LOG_PREFIX);
        System.err.print(new Date());
        System.err.print(" ");
        System.err.println(message);
    }

    /**
     * Being a static initializer, this is set when the class loads, before any call to the methods
     * above can read it.
     */
    private static String LOG_PREFIX = "[ContrastEngine] ";

}
