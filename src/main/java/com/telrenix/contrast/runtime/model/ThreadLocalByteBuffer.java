/*
 * Keeps a byte buffer per thread: a static ThreadLocal lazily creates one ByteArrayOutputStream
 * per thread, and every instance on that thread writes to and reads from that same stream.
 */
package com.telrenix.contrast.runtime.model;

import java.io.ByteArrayOutputStream;

/**
 * Holds a byte buffer per thread
 */
public class ThreadLocalByteBuffer implements ByteBuffer {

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
   * Starting capacity, 65536 bytes; writes past it grow the stream.
   */
  static final int BUFFER_SIZE = 64 * 1024;

  public void reset() {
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
    // The size is never negative, so this holds only at zero bytes.
    return size() <= 0;
  }


}
