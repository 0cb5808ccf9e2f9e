/*
 * Accepts only directories, for use with File.listFiles(FileFilter).
 */
package com.telrenix.contrast.runtime.util;

import java.io.File;
import java.io.FileFilter;

class DirectoryFilter implements FileFilter {
  public boolean accept(File file) {
    return file.isDirectory();
  }
}
