/*
 * Recognises a Tomcat 8.x server, either as the JVM it runs in or as a directory on disk. The
 * runtime test reads the JVM classpath. The disk test scans the top level of installDir and needs
 * both a bin directory that passes hasCatalinaScripts and a lib directory that holds two named
 * jars.
 */
package com.telrenix.contrast.runtime.container;

import java.io.File;
import java.lang.management.RuntimeMXBean;

/**
 * Tomcat 8.x specific configuration
 */
public class Tomcat8Container extends TomcatBase {

    @Override
    public boolean isRunningIn(RuntimeMXBean runtimeMXBean) {
        String classpath = runtimeMXBean.getClassPath();
        
        // These are plain substring tests: all three jar names must appear somewhere in the
        // classpath text, in any order.
        return classpath.contains("bootstrap.jar") &&
            classpath.contains("tomcat-juli.jar") &&
            classpath.contains("tomcat-spdy.jar");
    }

    @Override
    public String getId() {
        return "tomcat8";
    }

    @Override
    public String getDisplayName() {
        return "Tomcat 8.x";
    }

    @Override
    public boolean isInstalledIn(File installDir) {
        boolean binLooksRight = false;
        boolean libLooksRight = false;

        for (File file : installDir.listFiles()) {
            if (file.getName().equals("bin") && file.isDirectory()) {
                binLooksRight = hasCatalinaScripts(file);
            } else if (file.getName().equals("lib") && file.isDirectory()) {
                libLooksRight = hasLibJars(file);
            }
        }

        return binLooksRight && libLooksRight;
    }

    private boolean hasLibJars(File libDir) {
        return new File(libDir, "tomcat-util.jar").exists() &&
            new File(libDir, "tomcat-spdy.jar").exists();
    }

}
