package org.eclipse.net4j.channel;

import org.eclipse.net4j.buffer.IBuffer;

/**
 * One channel of a connector.
 */
public interface IChannel {
  short getID();

  /**
   * Queues a buffer that {@link IBuffer#startPutting(short)} has been called on; the channel releases it
   * once it is sent.
   */
  void sendBuffer(IBuffer buffer);

  /**
   * Closes the channel here and at the peer.
   */
  void close();
}
