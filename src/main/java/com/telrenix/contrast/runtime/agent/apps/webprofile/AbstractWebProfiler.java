package com.telrenix.contrast.runtime.agent.apps.webprofile;

import com.telrenix.contrast.nanoxml.XMLElement;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.apps.WebApplicationProfiler;
import com.telrenix.contrast.runtime.util.XmlChildFinder;
import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

/**
 * Abstract parent for web app profilers. Two scenarios: reflectively profiling
 * & profiling via unpacked directory.
 * 
 */
public abstract class AbstractWebProfiler extends WebApplicationProfiler {

    protected static final String FACES_CONFIG_FILE = "faces-config.xml";
    protected static final String WEBLOGIC_GEN_JAR = "_wl_cls_gen.jar";
    protected static final String DISPLAY_NAME_ERROR = "Couldn't process app's web.xml to find display name";
    protected static final String ROOT_APP_PROPERTY = "contrast.rootapp";

    private static final Logger LOG = LoggerFactory.getLogger(AbstractWebProfiler.class);

    /**
     * Determine if an app-level resource is a view (AKA web page, JSP template,
     * FreeMarker template, etc)
     * 
     * @param filename Name of the file in the current directory being looked at
     * @return Whether it's a view
     */
    @Override
    protected boolean isIgnoredResource(String filename) {
        // True for view extensions, e.g. "index.jsp". Matching is case-sensitive, so "INDEX.JSP"
        // is false.
        for (String ext : WebAppConstants.VIEW_EXTENSIONS) {
            if (filename.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    protected String resolveDisplayName(String contextPath, String webXml) {
        String appName = null;
        try {
            // A NullPointerException here is treated as no display name. appName stays null and
            // the root-app check below still runs.
            try {
                XMLElement xml = new XMLElement();
                xml.parseString(webXml);
                XMLElement appNode = XmlChildFinder.findChild(xml,
                         "display-name");
                appName = appNode.getContent();
            } catch (NullPointerException e) {
                // no app name in web.xml
                LOG.error("Problem reading web.xml <display-name>. There probably isn't one.");
            }

            // for a root app, the display name may be overridden by the
            // contrast.rootapp system property
            if ("/".equals(contextPath) || "".equals(contextPath)) {
                String rootName = PrivilegedProperties.getSystemProperty(ROOT_APP_PROPERTY);
                
                if (!StringUtil.isEmpty(rootName)) {
                    appName = rootName;
                    LOG.warn("Overriding display name for root app to {}", appName);
                } else {
                    LOG.warn("No <display-name> for app in web.xml for ROOT app and no -Dcontrast.rootapp property set.");
                    LOG.warn("Contrast may fail to register this app, or it may be reported as 'ROOT'.");
                }
            }
            LOG.info("Parsed display name as: " + appName);
        } catch (Exception e) {
            reportDisplayNameFailure(e);
        }

        return appName;
    }

    protected void reportDisplayNameFailure(Exception e) {
        // Printed to stderr as well as logged, so the message is visible without logging
        // configured.
        System.err.println("[Contrast] No <display-name> in web.xml. This may prevent Contrast from tracking analytics.");
        LOG.warn(DISPLAY_NAME_ERROR, e);
    }

}
