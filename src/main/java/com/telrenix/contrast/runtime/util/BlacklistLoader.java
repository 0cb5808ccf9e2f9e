package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** Reads the optional class blacklist file named by the contrast.blacklist system property. */
public class BlacklistLoader {

    private static final Logger LOG = Logger.getLogger(BlacklistLoader.class);

    /**
     * Reads the blacklist file line by line.
     *
     * @return null if no blacklist is configured, otherwise the lines read from the blacklist file.
     */
    public static List<String> readBlacklist() {

        // An empty or unset property means no blacklist at all, which is shown as null rather than
        // an empty list.
        String blacklistFileName = PrivilegedProperties.getSystemProperty("contrast.blacklist");

        if (StringUtil.isEmpty(blacklistFileName)) {
            LOG.debug("Not using any class blacklist");
            return null;
        }

        final List<String> blackList = new ArrayList<>();

        File blackListFile = new File(blacklistFileName);
        FileInputStream fis = null;
        BufferedReader reader = null;
        try {
            // Lines are decoded with the platform default charset and kept exactly as read,
            // including blank lines.
            fis = new FileInputStream(blackListFile);
            reader = new BufferedReader(new InputStreamReader(fis));
            String line = null;
            while ((line = reader.readLine()) != null) {
                blackList.add(line);
            }

        } catch (IOException e) {
            // On a read error, the lines read so far are still returned. This may be an empty
            // list, not null.
            LOG.error("Problem reading blacklist file", e);
        } finally {
            // closeQuietly accepts null and ignores close errors, so this is fine even if opening
            // failed.
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(fis);
        }

        return blackList;
    }
}
