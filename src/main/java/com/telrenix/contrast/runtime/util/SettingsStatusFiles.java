package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.runtime.Contrast;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedActionException;
import java.util.Date;

/**
 * Logic for writing timestamped status files (holding the current local time)
 * into the Contrast settings directory.
 *
 */
public class SettingsStatusFiles {

    private static final String STATUS_PREFIX = "status.";

    /**
     * Removes all of the 'status.' files from the Contrast settings directory.
     * @throws IOException
     * @throws PrivilegedActionException
     */
    public static void deleteStatusFiles() throws IOException, PrivilegedActionException {
        // The settings directory is resolved on each call.
        File settingsDir = Contrast.getSettingsDir();
        // listFiles() returns null when the directory is missing or unreadable. Returning here
        // avoids a NullPointerException in the loop below.
        if (settingsDir.listFiles() == null) {
            return;
        }

        for (File f : settingsDir.listFiles()) {
            boolean isStatusFile = f.isFile() && f.getName().startsWith(STATUS_PREFIX);
            if (isStatusFile) {
                // The delete result is ignored, so a file that cannot be removed stays in place
                // without an error.
                f.delete();
            }
        }
    }

    /**
     * Writes a status-type file timestamped with the agent's local time.
     *
     * @param baseFilename
     * @throws IOException
     * @throws PrivilegedActionException
     */
    public static void writeTimestampFile(String baseFilename) throws IOException, PrivilegedActionException {
        File settingsDir = Contrast.getSettingsDir();
        String path = settingsDir.getAbsolutePath() + File.separator + baseFilename;
        // Date.toString() uses the JVM's default time zone.
        String nowString = (new Date()).toString();

        File outfile = new File(path);
        // Replaces any existing file of that name. The string is written with the platform default
        // encoding.
        FileUtils.writeStringToFile(outfile, nowString);
    }
}
