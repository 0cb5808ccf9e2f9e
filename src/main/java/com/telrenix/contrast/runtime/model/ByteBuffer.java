package com.telrenix.contrast.runtime.model;

import java.io.ByteArrayOutputStream;

/**
 * A byte accumulator; isEmpty holds exactly when size is zero.
 */
public interface ByteBuffer {

  void reset();
  ByteArrayOutputStream getStream();
  byte[] toByteArray();
  int size();
  boolean isEmpty();

}
