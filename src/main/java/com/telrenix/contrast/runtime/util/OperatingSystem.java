/*
 * Tells the host OS from the os.name system property, which is read once when the class loads. The
 * checks are case-sensitive substring tests.
 */
package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

public class OperatingSystem {
  public static boolean isWindows() {
    return OS_NAME.contains("Windows");
  }

  public static boolean isMac() {
    return OS_NAME.contains("Mac");
  }

  static final String OS_NAME = PrivilegedProperties.getSystemProperty("os.name");
}
