package org.eclipse.net4j.buffer;

/**
 * Takes received buffers and releases them when done.
 */
public interface IBufferHandler {
  void handleBuffer(IBuffer buffer);
}
