/*
 * Implements ByteBuffer over one ByteArrayOutputStream per thread, kept in a static ThreadLocal,
 * so every instance used on a thread sees the same stream and contents.
 */
package com.telrenix.contrast.runtime.model;

import java.io.ByteArrayOutputStream;

public class PooledByteBuffer implements ByteBuffer {

  private static ThreadLocal<ByteArrayOutputStream> buffers = new ThreadLocal<ByteArrayOutputStream>() {
    @Override
    protected ByteArrayOutputStream initialValue() {
      return newBuffer();
    }

    protected ByteArrayOutputStream newBuffer() {
      return new ByteArrayOutputStream(BUFFER_SIZE);
    }
  };

  /**
   * Initial capacity of 65536 bytes; the stream still grows beyond it.
   */
  static final int BUFFER_SIZE = 64 * 1024;

  public void reset() {
    // Clears the count but keeps the allocated array for reuse.
    buffers.get().reset();
  }

  public ByteArrayOutputStream getStream() {
    return buffers.get();
  }

  public byte[] toByteArray() {
    return buffers.get().toByteArray();
  }

  public int size() {
    return buffers.get().size();
  }

  public boolean isEmpty() {
    return size() <= 0;
  }

}
