package com.telrenix.contrast.runtime.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filename filter used to identify .jar files.
 */
class JarFilter implements FilenameFilter {
  /**
   * Matches by case-sensitive name suffix only. "a.JAR" is rejected, while a directory named
   * "x.jar" is accepted.
   */
  public boolean accept(File f, String filename) {
    return filename.endsWith(".jar");
  }
}
