package com.telrenix.contrast.runtime.container;

import java.io.File;
import java.lang.management.RuntimeMXBean;

/**
 * Detects Tomcat 6 by the bootstrap.jar on the classpath.
 */
public class Tomcat6Target extends TomcatBase {

  @Override
  public boolean isRunningIn(RuntimeMXBean runtimeMXBean) {
    // Also true for Tomcat 7, which ServerDetector checks first.
    return runtimeMXBean.getClassPath().contains(BOOTSTRAP_JAR);
  }

  @Override
  public String getId() {
    return "tomcat6";
  }

  @Override
  public String getDisplayName() {
    return "Tomcat 6.x";
  }

  @Override
  public boolean isInstalledIn(File applicationDirectory) {

    // should contain /bin directory with the catalina scripts
    // and /lib, which must not contain tomcat-util.jar

    boolean hasBinDir = false;
    boolean hasLibDir = false;

    File files[] = applicationDirectory.listFiles();
    // Both a bin directory with catalina and startup scripts and a lib directory are required.
    for (File f : files) {
      if (f.getName().equals("bin") && f.isDirectory()) {
        hasBinDir = hasCatalinaScripts(f);
      } else if (f.getName().equals("lib") && f.isDirectory()) {
        hasLibDir = lacksTomcatUtil(f);
      }

    }

    return hasBinDir && hasLibDir;
  }

  /**
   * The absence of tomcat-util.jar in lib is what separates this target from Tomcat7Target.
   */
  private boolean lacksTomcatUtil(File libDir) {
    return !new File(libDir, TOMCAT_UTIL_JAR).exists();
  }

}
