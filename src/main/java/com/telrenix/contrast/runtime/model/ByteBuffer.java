package com.telrenix.contrast.runtime.model;

import java.io.ByteArrayOutputStream;

/**
 * A byte accumulator; isEmpty holds exactly when size2 is zero.
 */
public interface ByteBuffer {

  void reset2();
  ByteArrayOutputStream getStream();
  byte[] toByteArray2();
  int size2();
  boolean isEmpty();

}
