package org.eclipse.spi.net4j;

import java.util.ArrayDeque;
import java.util.Queue;

import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.buffer.IBufferHandler;

public class Channel implements InternalChannel {
  private final SchedulingConnector connector;

  private final short id;

  private final Queue<IBuffer> sendQueue = new ArrayDeque<IBuffer>();

  /**
   * The head buffer while the transport owns it; guarded by sendQueue.
   */
  private IBuffer pinnedBuffer;

  private volatile boolean active = true;

  public Channel(SchedulingConnector connector, short id) {
    this.connector = connector;
    this.id = id;
  }

  public short getID() {
    return id;
  }

  protected final SchedulingConnector getConnector() {
    return connector;
  }

  public Queue<IBuffer> getSendQueue() {
    return sendQueue;
  }

  public boolean isActive() {
    return active;
  }

  public void sendBuffer(IBuffer buffer) {
    synchronized (sendQueue) {
      if (!active) {
        throw new IllegalStateException("Channel " + id + " is closed");
      }

      sendQueue.add(buffer);
    }

    connector.scheduleChannel(this);
  }

  /**
   * Pins the head buffer for the transport. Returns false for any other buffer, or while one is pinned.
   */
  public boolean pinSendBuffer(IBuffer buffer) {
    synchronized (sendQueue) {
      if (pinnedBuffer != null || sendQueue.peek() != buffer) {
        return false;
      }

      pinnedBuffer = buffer;
      return true;
    }
  }

  /**
   * Unpins the buffer. A finished buffer, or one of a closed channel, is removed and released; an
   * unfinished one stays queued for the next try.
   */
  public void finishPinnedSendBuffer(Queue<IBuffer> queue, IBuffer buffer, boolean finished) {
    synchronized (queue) {
      if (pinnedBuffer == buffer) {
        pinnedBuffer = null;
      }

      if (!finished && active) {
        return;
      }

      queue.remove(buffer);
    }

    buffer.release();
  }

  /**
   * Hands a received buffer to the connector's receive handler, which releases it; with none, it is
   * released here.
   */
  public void handleBufferFromMultiplexer(IBuffer buffer) {
    IBufferHandler handler = connector.getReceiveHandler();
    if (handler == null) {
      buffer.release();
    } else {
      handler.handleBuffer(buffer);
    }
  }

  public void close() {
    close(true);
  }

  /**
   * Releases the queued buffers except a pinned one, then deregisters the channel, telling the peer if
   * notifyPeer is set.
   */
  void close(boolean notifyPeer) {
    synchronized (sendQueue) {
      if (!active) {
        return;
      }

      active = false;
      sendQueue.removeIf(buffer -> {
        if (buffer == pinnedBuffer) {
          return false;
        }

        buffer.release();
        return true;
      });
    }

    connector.deregisterChannel(this, notifyPeer);
  }
}
