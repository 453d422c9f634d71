package org.eclipse.net4j.buffer;

import java.nio.ByteBuffer;

/**
 * One frame: a header holding the channel ID, then the payload.
 */
public interface IBuffer {
  /**
   * Writes the header and returns the byte buffer positioned after it, ready for the payload.
   */
  ByteBuffer startPutting(short channelID);

  ByteBuffer getByteBuffer();

  BufferState getState();

  short getChannelID();

  /**
   * Whether the channel is closed once this buffer has been sent.
   */
  boolean isCCAM();

  void setCCAM(boolean ccam);

  void release();
}
