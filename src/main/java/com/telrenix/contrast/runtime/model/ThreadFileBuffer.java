package com.telrenix.contrast.runtime.model;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes data to a file for later access. Each thread writes to its own file
 * in a working directory under the temp directory.
 */
public class ThreadFileBuffer {

  /**
   * Streams to write to, one per thread
   */
  private ThreadLocal<FileOutputStream> streams;

  /**
   * Paths to the files we're writing to, one per thread
   */
  private ThreadLocal<String> paths;

  /**
   * Descriptive name of object using this buffer, used for determining file
   * name and logging info
   */
  private String name;

  /**
   * Constructor
   * 
   * @param name
   *          short descriptive string, used for naming log file and logging
   */
  public ThreadFileBuffer(String name) {
    this.name = name;
    paths = new ThreadLocal<String>();
    streams = new ThreadLocal<FileOutputStream>();
  }

  /**
   * Creates the file and opens a stream for that file on the current thread.
   * 
   * @throws IOException
   *           if there is a problem
   */
  void open() throws IOException {
    File file = getFile();

    // Opening truncates any file already there, so a second open on this thread discards earlier
    // data.
    FileOutputStream stream = new FileOutputStream(file);
    log.debug("Logging {} to file {}", name, file.getPath());

    // Replaces whatever path and stream an earlier open stored on this thread.
    paths.set(file.getPath());
    streams.set(stream);
  }

  /**
   * Creates a stream to this thread's file
   * 
   * @return a new stream to this thread's file
   * @throws IOException
   */
  FileOutputStream createStream() throws IOException {
    // This stream is not stored, so close() never touches it and the caller must close it; it also
    // truncates the file.
    File file = getFile();
    return new FileOutputStream(file);
  }

  /**
   * Creates a File to read/write to whose name is determined by the thread name.
   * 
   * @return file whose name is derived from the current thread's name.
   * @throws IOException
   */
  public File getFile() throws IOException {
    // The name depends only on this buffer's name and the thread name, so threads with equal
    // sanitized names share one file, e.g. "pool-1 thread#2" becomes "pool-1thread2".
    String fileName = "__CONTRAST__" + name + "_"
        + sanitize(Thread.currentThread().getName());
    String dir = tempDir + File.separatorChar + workingDirName;
    File file = new File(dir);
    // mkdirs returns false when the directory already exists, so existence is checked first; if
    // another thread creates it in between, this still throws.
    if (!file.exists() && !file.mkdirs()) {
      throw new IOException("Couldn't make directory: " + dir);
    }

    return new File(file, fileName);
  }

  /**
   * Strips any characters other than letters and digits, hyphen, and underline
   * from the string. This is used to strip potentially dangerous characters
   * from a file name, such as shell specialness, path traversal, etc.
   * 
   * @param input
   *          string to be sanitized
   * @return the sanitized string
   */
  String sanitize(String input) {
    // Character.isLetterOrDigit also accepts non-ASCII letters and digits; an input with none of
    // the kept characters yields an empty string.
    StringBuilder sb = new StringBuilder();
    for (char next : input.toCharArray()) {
      if (Character.isLetterOrDigit(next) || next == '-' || next == '_') {
        sb.append(next);
      }
    }
    return sb.toString();
  }

  /**
   * Closes the stream on this thread.
   * 
   * @throws IOException
   *           if there is a problem
   */
  void close() throws IOException {
    // Does nothing if open was never called on this thread; the closed stream stays stored, so
    // getStream still returns it.
    FileOutputStream stream = streams.get();

    if (stream != null) {
      stream.close();
    }
  }

  /**
   * Closes the stream on this thread and logs a message
   * 
   * @throws IOException
   *           if there is a problem
   */
  void closeAndLog() throws IOException {
    FileOutputStream stream = streams.get();

    if (stream != null) {
      log.info("Closing {} file buffer for file {}", name, paths.get());
      stream.close();
    } else {
      log.info("Couldn't find {} file buffer when closing", name);
    }
  }

  /**
   * Accessor for the file path for this thread
   * 
   * @return the path
   */
  public String getPath() {
    // Null until open has run on this thread.
    return paths.get();
  }

  /**
   * Accessor for the file output stream for this thread
   * 
   * @return the stream, or null if none was opened on this thread
   */
  public FileOutputStream getStream() {
    return streams.get();
  }

  /**
   * Reads in the data stored in this thread's buffer file
   * 
   * @return a byte array containing all the buffered data
   */
  public byte[] readBytes() throws IOException {
    // The file is found again from the current thread name, not the stored path, so renaming the
    // thread after open reads a different file.
    return FileUtils.readFileToByteArray(getFile());
  }

  /**
   * Container for our class's logger
   */
  private static final Logger log = LoggerFactory
      .getLogger(ThreadFileBuffer.class);

  /**
   * Location of temp directory
   */
  private static final String tempDir = PrivilegedProperties.getSystemProperty("java.io.tmpdir");

  /**
   * Name of directory for logging files
   */
  private static final String workingDirName = "contrast-http-working";

}
