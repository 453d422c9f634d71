/*
 * Stand-in for a real message transport: one end of an in-memory pair of message connections, written for the
 * example and the tests. The library does not implement IMessageConnection; its caller hands one in.
 */
package inmemory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.spi.net4j.MessageConnector.IMessageConnection;

/**
 * start() reports ready(); send() hands a copy of the frame to the peer and completes; request(n) lets n frames
 * be delivered; closeGracefully() closes both ends once each has taken its pending frames and asks for more;
 * abort() closes at once and the peer sees closed(cause).
 */
public final class InMemoryMessageConnection implements IMessageConnection {
  private final Object pairLock;

  private final ArrayDeque<ByteBuffer> inbox = new ArrayDeque<ByteBuffer>();

  private InMemoryMessageConnection peer;

  private Listener listener;

  private long credits;

  private boolean delivering;

  private boolean gracefulClose;

  private boolean closed;

  private InMemoryMessageConnection(Object pairLock) {
    this.pairLock = pairLock;
  }

  /**
   * Returns the two connected ends.
   */
  public static InMemoryMessageConnection[] createPair() {
    Object pairLock = new Object();
    InMemoryMessageConnection first = new InMemoryMessageConnection(pairLock);
    InMemoryMessageConnection second = new InMemoryMessageConnection(pairLock);
    first.peer = second;
    second.peer = first;
    return new InMemoryMessageConnection[] { first, second };
  }

  @Override
  public void start(Listener listener) {
    synchronized (pairLock) {
      this.listener = listener;
    }

    listener.ready();
  }

  @Override
  public boolean send(IBuffer buffer, SendCallback callback) {
    ByteBuffer frame = buffer.getByteBuffer();
    ByteBuffer copy = ByteBuffer.allocate(frame.remaining());
    copy.put(frame).flip();
    synchronized (pairLock) {
      if (closed) {
        throw new IllegalStateException("Connection closed");
      }

      peer.inbox.addLast(copy);
    }

    peer.deliver();
    callback.completed();
    return true;
  }

  @Override
  public void request(long n) {
    synchronized (pairLock) {
      credits += n;
    }

    deliver();
  }

  @Override
  public void closeGracefully() {
    synchronized (pairLock) {
      gracefulClose = true;
      peer.gracefulClose = true;
    }

    closeIfDrained();
  }

  @Override
  public void abort() {
    Listener peerListener;
    synchronized (pairLock) {
      if (closed) {
        return;
      }

      closed = true;
      peer.closed = true;
      inbox.clear();
      peer.inbox.clear();
      peerListener = peer.listener;
    }

    if (peerListener != null) {
      peerListener.closed(new IOException("Connection aborted by the peer"));
    }
  }

  private void deliver() {
    while (true) {
      ByteBuffer frame;
      Listener target;
      synchronized (pairLock) {
        if (delivering || closed || credits == 0 || inbox.isEmpty()) {
          break;
        }

        delivering = true;
        --credits;
        frame = inbox.removeFirst();
        target = listener;
      }

      try {
        target.received(frame, null);
      } finally {
        synchronized (pairLock) {
          delivering = false;
        }
      }
    }

    closeIfDrained();
  }

  /**
   * An end is drained when it has taken every frame and asks for more, so no frame is left in its hands.
   */
  private boolean isDrained() {
    return inbox.isEmpty() && credits > 0 && !delivering;
  }

  private void closeIfDrained() {
    Listener own;
    Listener other;
    synchronized (pairLock) {
      if (!gracefulClose || closed || !isDrained() || !peer.isDrained()) {
        return;
      }

      closed = true;
      peer.closed = true;
      own = listener;
      other = peer.listener;
    }

    own.closed(null);
    other.closed(null);
  }
}
