/*
 * Reads SSL and JVM-identifying system properties once, when the class loads, and offers simple
 * checks on them. A static block probes six JDK classes for a marker field to set trackedSupport.
 * checkKeystore decides, from the config's team server URL and the keystore properties, whether to
 * log, warn or set a default keystore password. initLogger must run before checkKeystore, because
 * logger starts as null and every branch of checkKeystore logs through it.
 */
package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;

public class SslConfigChecker {

    /**
     * These values are captured at class load. Later system property changes are not seen,
     * including the one setDefaultKeystorePassword makes, so getKeyStorePassword still returns the
     * captured value afterwards.
     */
    private static final String keyStorePath = PrivilegedProperties.getSystemProperty("javax.net.ssl.keyStore");
    private static final String keyStorePassword = PrivilegedProperties.getSystemProperty("javax.net.ssl.keyStorePassword");
    private static final String javaVendor = PrivilegedProperties.getSystemProperty("java.vendor");
    private static final String javaVmName = PrivilegedProperties.getSystemProperty("java.vm.name");
    private static final String LINE_SEPARATOR = PrivilegedProperties.getSystemProperty("line.separator");

    private static String grailsHome = PrivilegedProperties.getSystemProperty("grails.home");

    /**
     * Built with the platform line separator and starting with one, so the warning begins on its
     * own line.
     */
    private static final String KEYSTORE_WARNING = LINE_SEPARATOR
        + "  WARNING    The keystore location has been overridden by a System" + LINE_SEPARATOR
        + "             property (javax.net.ssl.keyStore) but no password was found" + LINE_SEPARATOR
        + "             in -Djavax.net.ssl.keyStorePassword. To safely use secure" + LINE_SEPARATOR
        + "             communication, ensure that the password is set. Contrast" + LINE_SEPARATOR
        + "             will attempt to use the default keystore password and this" + LINE_SEPARATOR
        + "             may cause unpredictable behavior in certain environments.";

    private static boolean trackedSupport;
    private static Logger logger = null;

    static {
        try {
            final String trackedMarker = "$$" + "CONTRAST_TRACKED" + "$$";
            // Reference all classes we are rewriting to check if they carry the tracking marker field.
            String.class.getDeclaredField(trackedMarker);
            StringBuilder.class.getDeclaredField(trackedMarker);
            StringBuffer.class.getDeclaredField(trackedMarker);
            PrintWriter.class.getDeclaredField(trackedMarker);
            File.class.getDeclaredField(trackedMarker);
            BufferedReader.class.getDeclaredField(trackedMarker);
            // Reached only when all six classes declare the marker. The first missing field throws
            // NoSuchFieldException, and catching Throwable also turns security or linkage errors
            // into false.
            trackedSupport = true;
        } catch (final Throwable t) {
            trackedSupport = false;
        }
    }

    public static boolean isTrackedSupported() {
        return trackedSupport;
    }

    public static boolean isIbmOrJ9Jvm() {

        // Vendor and VM name are matched case-sensitively, and either one alone is enough; absent
        // properties give false.
        if (javaVendor != null && javaVendor.contains("IBM")) {
            return true;
        } else if (javaVmName != null && javaVmName.contains("J9")) {
            return true;
        }
        return false;
    }

    public static boolean hasGrailsHome() {
        return grailsHome != null;
    }

    public static boolean isJRockit() {
        // Unlike the IBM/J9 check, this match ignores case.
        if (javaVmName != null && javaVmName.toLowerCase().contains("jrockit")) {
            return true;
        }
        return false;
    }

    public static void checkKeystore(ContrastConfig config) {

        String teamServerUrl = null;
        if (config != null) {
            teamServerUrl = config.getTeamServerUrl();
        }

        // if no team server is set or we are using http, no SSL requirements
        if (teamServerUrl == null || !teamServerUrl.startsWith("https:")) {
            logger.info("Contrast doesn't require SSL to communicate - skipping keystore checks");
            return;
        }

        boolean wantKeyStore = hasKeyStore();

        // A keystore path with no password triggers the warning on both stderr and the logger,
        // then sets the password property. A path with a password, or no path at all, only logs at
        // info level.
        if (wantKeyStore && getKeyStorePassword() == null) {
          ConsoleLog.logError(KEYSTORE_WARNING);
          logger.error(KEYSTORE_WARNING);
          setDefaultKeystorePassword();
        } else if (wantKeyStore) {
            logger.info("Keystore set by properties and password provided");
        } else {
            logger.info("Keystore not set via System properties - skipping keystore check");
        }
    }

    public static boolean hasKeyStore() {
        return keyStorePath != null;
    }

    public static String getKeyStorePassword() {
        return keyStorePassword;
    }

    public static void setDefaultKeystorePassword() {
        // Sets the property to the value the warning calls the default keystore password; the
        // cached keyStorePassword field is not updated.
        PrivilegedProperties.setSystemProperty("javax.net.ssl.keyStorePassword", "changeit");
    }

    public static void initLogger() {
        logger = Logger.getLogger(SslConfigChecker.class);
    }


}
