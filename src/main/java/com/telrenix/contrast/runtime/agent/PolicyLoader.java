package com.telrenix.contrast.runtime.agent;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.apache.http.client.methods.HttpGet;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.transport.HttpReportClient;
import com.telrenix.contrast.runtime.transport.HttpRequestData;
import com.telrenix.contrast.runtime.transport.HttpResponseData;
import com.telrenix.contrast.runtime.transport.StartupMessageBuilder;
import com.telrenix.contrast.runtime.transport.TeamServerHttpClient;
import com.telrenix.contrast.runtime.util.ConsoleLog;
import com.telrenix.contrast.runtime.util.SslConfigChecker;
import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivilegedActionException;

/**
 * Loads agent policy file. Load order is:
 * - Remote path if set through system property "contrast.policy"
 * - Local path if set through system property "contrast.policy"
 * - Local path if set in settings file
 * - Package policy file inside contrast.jar  
 *
 */
public class PolicyLoader {

    private final static Logger   LOG                 = LoggerFactory.getLogger(PolicyLoader.class);

    /**
     * Classpath resource for the pre-packaged policy. The leading slash makes getResourceAsStream
     * resolve it from the classpath root, not relative to ContrastEngine's package.
     */
    public static final String RULES_RESOURCE_PATH = "/rules.xml";

    /** name of the local cache file we use for last policy we loaded */
    public static final String CACHE_FILE_NAME = "lp_cache.xml";

    /**
     * Load the policy from the appropriate location, and also the helper blob 
     * 
     * @param cfg config
     * @param buildVersion passed on in the startup message
     * @return policy holder, or null if the agent can't continue
     * @throws IOException 
     * @throws PrivilegedActionException 
     */
    public PolicyHolder loadPolicy(ContrastConfig cfg, String buildVersion) throws IOException, PrivilegedActionException {
        // The helper blob exchange runs before the policy is chosen, and its result decides
        // whether loading continues. A 500 or 401 ends with null. Any other failure ends with null
        // only when a config is provided, no local policy file is configured and
        // contrast.noteamserver.enable is not true.
        PolicyHolder ph = null;
        byte[] lpXml = null;

        boolean packaged = false;
        String helperBlob = null;
        String systemPolicyPath = PrivilegedProperties.getSystemProperty("contrast.policy");
        // Any non-null value of contrast.policy selects this path, ahead of the settings-file
        // policy.
        boolean usingSystemPolicy = systemPolicyPath != null;
        boolean usingConfiguredPolicy = !StringUtil.isEmpty(cfg.getLocalPolicyFile());

        SslConfigChecker.checkKeystore(cfg);

        // get the helper blob from TeamServer, or the locally cached one
        try {
            // Passes true as the packaged flag and buildVersion as the third startup-message
            // argument.
            HttpResponseData hreply = this.requestHelperBlob(cfg, true, buildVersion);
            // A null reply becomes status 0 and falls to the default branch. That covers no
            // config, a timeout and an I/O failure.
            int status = hreply == null ? 0 : hreply.getStatusCode();

            switch (status) {
            case HttpURLConnection.HTTP_OK: {
                LOG.info("Using latest helper blob from Team Server");

                helperBlob = hreply.getBody();
                LOG.debug("Helper blob: " + helperBlob);
                // kept for a later 204 answer
                saveCache(helperBlob);
                break;
            }
            case HttpURLConnection.HTTP_NO_CONTENT: {
                LOG.info("Using the cached helper blob locally");

                // 204 means use the local copy. The blob is read from lp_cache.xml in the settings
                // directory, saved from the last 200 answer. A missing or unreadable file throws
                // into the catch below and leaves helperBlob null.
                helperBlob = FileUtils.readFileToString(getCacheFile());
                break;
            }
            case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                LOG.error("Problem talking to Contrast site. Did someone rotate the keys? Do you need a new engine?");
                LOG.error("Agent will only be reporting to local listeners (e.g., Eclipse Plugin).");
                // Returning null tells the caller the agent can't continue.
                return null;
            }
            case HttpURLConnection.HTTP_UNAUTHORIZED: {
                LOG.error("Couldn't authenticate to Contrast site. Did someone rotate the keys? Do you need a new engine?");
                LOG.error("Agent will only be reporting to local listeners (e.g., Eclipse Plugin).");
                ConsoleLog.logError("Couldn't authenticate to Contrast site. Did someone rotate the keys? Do you need a new engine?");
                ConsoleLog.logError("Agent will only be reporting to local listeners (e.g., Eclipse Plugin).");
                return null;
            }
            default: {
                // With no config provided, status 0 is expected and loading carries on without a
                // helper blob.
                if (cfg.isNotProvided()) {
                    LOG.debug("No need to make a connection to TeamServer - no config provided, only reporting to local listeners (e.g., Eclipse Plugin).");
                } else {
                    LOG.error("Problem talking to Contrast site. Security analytics may not be captured correctly.");
                    if (usingConfiguredPolicy) {
                        ConsoleLog.logInfo("TeamServer not available, but using local policy anyway...");
                    } else {
                        // Without a local policy file, startup proceeds only when
                        // contrast.noteamserver.enable is true.
                        if (isNoTeamServerEnabled()) {
                            ConsoleLog.logInfo("Allowing Contrast to startup without TeamServer...");
                        } else {
                            ConsoleLog.logInfo("Can't continue without access to TeamServer!");
                            return null;
                        }
                    }
                }
            }
            }
        } catch (Throwable ex) {
            // Any failure in the exchange, including reading the cached blob, is only logged.
            // Policy loading continues with helperBlob still null.
            LOG.warn("Couldn't send hello message to TeamServer", ex);
        }

        // now load the policy
        boolean policyFound = false;

        // Precedence is contrast.policy, then the settings-file policy, then the rules.xml
        // packaged in the jar.
        if (usingSystemPolicy) {
            ConsoleLog.logInfo("Using policy at " + systemPolicyPath);
            LOG.info("Using policy at " + systemPolicyPath);
            // Only an http: or https: prefix is fetched remotely. Any other value is read as a
            // file path.
            if (StringUtil.startsWithAny(new String[]{"http:", "https:"}, systemPolicyPath)) {
                // try to read from remote mirror
                String xml = this.fetchRemotePolicy(systemPolicyPath);
                if (xml != null) {
                    // Encoded with the platform default charset.
                    lpXml = xml.getBytes();
                }

            } else {
                // use the file from the file system
                lpXml = FileUtils.readFileToByteArray(new File(systemPolicyPath));
            }
            policyFound = lpXml != null;

        } else if (usingConfiguredPolicy) {
            ConsoleLog.logInfo("Using policy at " + cfg.getLocalPolicyFile());
            LOG.info("Using policy at " + cfg.getLocalPolicyFile());
            lpXml = FileUtils.readFileToByteArray(new File(cfg.getLocalPolicyFile()));
            policyFound = true;
        }

        if (!policyFound) {
            ConsoleLog.logInfo("Using pre-packaged policy from engine");
            LOG.info("Using pre-packaged policy from engine");
            // Loaded through ContrastEngine's class, so the resource comes from that class's
            // loader.
            lpXml = IOUtils.toByteArray(ContrastEngine.class.getResourceAsStream(RULES_RESOURCE_PATH));
            packaged = true;
        }

        ph = new PolicyHolder();
        // Prepackaged is true only on this fallback path.
        ph.setPrepackaged(packaged);
        ph.setPolicyBytes(lpXml);
        ph.setHelperBlob(helperBlob);

        return ph;
    }
    
    /**
     * True only when contrast.noteamserver.enable is set and StringUtil.isTrue accepts its value.
     * An absent property means false.
     */
    private boolean isNoTeamServerEnabled() {
        String prop = PrivilegedProperties.getSystemProperty("contrast.noteamserver.enable");

        if (prop != null && StringUtil.isTrue(prop)) {
            return true;
        }

        return false;

    }

    /**
     * Fetches the policy XML from the parameterized URL
     * 
     * @param url where to get the XML
     * @return policy XML, or null if it couldn't be fetched
     */
    private String fetchRemotePolicy(String url) {
        HttpGet pull = new HttpGet();

        try {
            pull.setURI(new URI(url));
            TeamServerHttpClient client = new TeamServerHttpClient();

            //issue request
            HttpResponseData hrd = client.execute(pull);
            return hrd.getBody();

        } catch (URISyntaxException ex) {
            ConsoleLog.logInfo("Invalid URL specified in -Dcontrast.policy: " + url);
            LOG.error("Invalid URL specified in -Dcontrast.policy: " + url, ex);

        } catch (IOException ex) {
            ConsoleLog.logInfo("Couldn't pull remote policy from: " + url);
            LOG.error("Couldn't pull remote policy from: " + url, ex);
        }

        return null;
    }

    /**
     * Gets the local file to save the last policy contents to.
     * 
     * @return cache file in the settings directory
     * @throws IOException
     * @throws PrivilegedActionException 
     */
    private File getCacheFile() throws IOException, PrivilegedActionException {
        // Same directory and file name that requestHelperBlob sends with the startup message.
        File contrastDir = Contrast.getSettingsDir();
        File cachefile = new File(contrastDir, CACHE_FILE_NAME);

        return cachefile;
    }

    /**
     * Save cache of policy to a local directory
     * 
     * @param contents contents of policy
     */
    private void saveCache(String contents) {
        FileOutputStream fos = null;

        try {
            File cachefile = this.getCacheFile();

            fos = new FileOutputStream(cachefile);
            fos.write(contents.getBytes());

        } catch (IOException ex) {
            LOG.error("Problem saving JSON to customization file", ex);

        } catch (PrivilegedActionException ex) {
            LOG.error("Problem saving JSON to customization file- insufficient privileges", ex);

        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * Sends the startup message to the TeamServer, along with the local policy cache file.
     * 
     * @param cfg config
     * @param packaged flag passed on in the startup message
     * @return HTTP response data, or null if no TeamServer is configured or the request failed
     */
    private HttpResponseData requestHelperBlob(ContrastConfig cfg, boolean packaged, String policyLocation) {
        // Returning null here shows up as status 0 in loadPolicy.
        if (cfg.isNotProvided()) {
            LOG.warn("No TeamServer configured - using default policy");
            return null;
        }

        try {
            HttpReportClient client = new HttpReportClient();

            // If the settings directory can't be located, the startup message is built with a null
            // cache file.
            File cacheFile = null;
            try {
                cacheFile = new File(Contrast.getSettingsDir(), CACHE_FILE_NAME);
            } catch (IOException ex) {
                LOG.error("Couldn't locate last cache policy file", ex);
            } catch (PrivilegedActionException ex) {
                LOG.error("Couldn't locate last cache policy file- insufficient privilges", ex);
            }

            HttpRequestData hreq = (new StartupMessageBuilder()).buildStartupRequest(cfg, packaged, policyLocation, cacheFile);

            HttpResponseData hreply = client.send(hreq);

            return hreply;
            
        } catch (SocketTimeoutException ex) {
            ConsoleLog.logError("WARNING! Timed out reading latest rules from the Contrast TeamServer! This means");
            ConsoleLog.logError("         the server is very busy or you have a lot of rule customizations. You can");
            ConsoleLog.logError("         change the default timeout of 10 seconds by passing a System property:");
            ConsoleLog.logError("         -Dcontrast.timeout=30    (for a 30 second timeout)");
            ConsoleLog.logError("");
            ConsoleLog.logError("         Contrast will use the rules that were packaged with the contrast.jar file.");
            ConsoleLog.logError("         Proceeding...");

        } catch (IOException ex) {
            ConsoleLog.logError("Problem reaching out to Contrast TeamServer at " + cfg.getTeamServerUrl());
            ex.printStackTrace();
        }

        return null;
    }
}
