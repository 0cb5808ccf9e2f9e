/*
 * Detects Tomcat 7 at runtime when bootstrap.jar and tomcat-juli.jar both appear in the class
 * path. On disk it requires bin to hold the catalina and startup scripts and lib to hold
 * tomcat-util.jar; install is inherited from TomcatBase.
 */
package com.telrenix.contrast.runtime.container;

import java.io.File;
import java.lang.management.RuntimeMXBean;

public class Tomcat7Target extends TomcatBase {

  @Override
  public boolean isRunningIn(RuntimeMXBean runtimeMXBean) {
    String classPath = runtimeMXBean.getClassPath();
    return classPath.contains(BOOTSTRAP_JAR) &&
        classPath.contains(TOMCAT_JULI_JAR);
  }

  @Override
  public String getId() {
    return "tomcat7";
  }

  @Override
  public String getDisplayName() {
    return "Tomcat 7.x";
  }

  @Override
  public boolean isInstalledIn(File applicationDirectory) {

    // should contain /bin directory
    // and /lib, which needs to contain tomcat-util.jar

    boolean hasBinDir = false;
    boolean hasLibDir = false;

    File files[] = applicationDirectory.listFiles();
    for (File f : files) {
      if (f.getName().equals("bin") && f.isDirectory()) {
        hasBinDir = hasCatalinaScripts(f);
      } else if (f.getName().equals("lib") && f.isDirectory()) {
        hasLibDir = hasTomcatUtil(f);
      }
    }

    return hasBinDir && hasLibDir;
  }

  /**
   * The presence of this jar separates a Tomcat 7 layout from Tomcat6Target, which requires the
   * jar to be absent.
   */
  private boolean hasTomcatUtil(File libDir) {
    return new File(libDir, TOMCAT_UTIL_JAR).exists();
  }

}
