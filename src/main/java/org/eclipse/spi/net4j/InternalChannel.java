package org.eclipse.spi.net4j;

import java.util.Queue;

import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.channel.IChannel;

/**
 * What a connector uses of its channels.
 */
public interface InternalChannel extends IChannel {
  /**
   * The queue of buffers to send; whoever reads or changes it holds its lock.
   */
  Queue<IBuffer> getSendQueue();

  boolean isActive();

  void handleBufferFromMultiplexer(IBuffer buffer);
}
