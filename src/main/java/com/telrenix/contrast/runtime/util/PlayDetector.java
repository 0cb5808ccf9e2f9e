/*
 * Reports whether a play.version system property was present when the class loaded. The answer is
 * cached and never re-read.
 */
package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

public class PlayDetector {

  private static final boolean IS_PLAY = PrivilegedProperties.getSystemProperty("play.version") != null;

  public static boolean isPlayApp() {
    return IS_PLAY;
  }
}
