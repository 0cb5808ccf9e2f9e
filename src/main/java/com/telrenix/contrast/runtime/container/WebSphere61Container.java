/*
 * Recognises WebSphere 6.1. The running JVM counts as this server when the current directory
 * passes the disk check, or when the was.install.root system property is set at all, whatever its
 * value. The disk check needs all six named entries in installDir's listing and
 * runtimes/com.ibm.ws.admin.client_6.1.0.jar under the working directory.
 */
package com.telrenix.contrast.runtime.container;

import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.io.File;
import java.lang.management.RuntimeMXBean;

/**
 * Basic support for WebSphere 6.1
 */
public class WebSphere61Container extends WebSphereContainer {
    @Override
    public boolean isRunningIn(RuntimeMXBean runtimeMXBean) {
        return isWebSphereDetected();
    }

    private boolean isWebSphereDetected() {
        return isInstalledIn(new File(".")) ||
                PrivilegedProperties.getSystemProperty("was.install.root") != null;
    }

    @Override
    public String getId() {
        return "websphere6.1";
    }

    @Override
    public String getDisplayName() {
        return "WebSphere 6.1";
    }

    @Override
    public boolean isInstalledIn(File installDir) {
        String[] shouldBePresent = new String[] {
                "derby", "deploytool", "etc", "lib", "features", "runtimes"
        };
        if (!StringUtil.containsAll(installDir.list(), shouldBePresent)) {
            return false;
        }

        return new File("runtimes" + File.separatorChar + "com.ibm.ws.admin.client_6.1.0.jar").exists();
    }
}
