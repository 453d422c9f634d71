package org.eclipse.spi.net4j;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.eclipse.internal.net4j.ControlChannel;
import org.eclipse.net4j.ILocationAware;
import org.eclipse.net4j.buffer.Buffer;
import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.buffer.IBufferHandler;
import org.eclipse.net4j.channel.IChannel;
import org.eclipse.net4j.connector.ConnectorException;
import org.eclipse.net4j.connector.ConnectorState;
import org.eclipse.net4j.util.lifecycle.Lifecycle;
import org.eclipse.net4j.util.security.INegotiationContext;
import org.eclipse.net4j.util.security.INegotiator;
import org.eclipse.net4j.util.security.NegotiationException;

/**
 * A connector's state, channels, control hello handshake, negotiation and send scheduling. Its activation
 * is deferred until the connection is CONNECTED. It holds this only around its own state and never while
 * calling out; the scheduler's lock comes after every other lock and before a channel's send queue.
 */
public abstract class SchedulingConnector extends Lifecycle implements ILocationAware {
  private static final int BUFFER_CAPACITY = 4096;

  private final Config config = new Config();

  private final Map<Short, Channel> channels = new ConcurrentHashMap<Short, Channel>();

  private final List<ChannelListener> listeners = new CopyOnWriteArrayList<ChannelListener>();

  /**
   * Channels that have buffers to send, in turn order.
   */
  private final Set<InternalChannel> scheduler = Collections.synchronizedSet(new LinkedHashSet<InternalChannel>());

  /**
   * Negotiation bytes not yet handed to the receiver, kept in arrival order.
   */
  private final ArrayDeque<ByteBuffer> negotiationData = new ArrayDeque<ByteBuffer>();

  private volatile ConnectorState state = ConnectorState.DISCONNECTED;

  private volatile INegotiator negotiator;

  private volatile IBufferHandler receiveHandler;

  private volatile String userID;

  private volatile ControlChannel controlChannel;

  private volatile long handshakeGeneration;

  private boolean helloSent;

  private boolean helloReceived;

  /**
   * Set once the handshake has advanced or failed; later hellos do nothing.
   */
  private boolean handshakeEnded;

  private Throwable handshakeFailure;

  private NegotiationException negotiationException;

  private INegotiationContext negotiationContext;

  private boolean negotiationDataDelivering;

  private short lastChannelID;

  public final Config getConfig() {
    return config;
  }

  public final ConnectorState getState() {
    return state;
  }

  public void setState(ConnectorState newState) throws ConnectorException {
    setStateIf(newState, () -> true);
  }

  public final boolean isConnecting() {
    return state == ConnectorState.CONNECTING;
  }

  public final boolean isNegotiating() {
    return state == ConnectorState.NEGOTIATING;
  }

  public final INegotiator getNegotiator() {
    return negotiator;
  }

  public final void setNegotiator(INegotiator negotiator) {
    this.negotiator = negotiator;
  }

  public final String getUserID() {
    return userID;
  }

  public final IBufferHandler getReceiveHandler() {
    return receiveHandler;
  }

  /**
   * Sets the handler that takes every received buffer; getChannelID() tells the channels apart.
   */
  public final void setReceiveHandler(IBufferHandler receiveHandler) {
    this.receiveHandler = receiveHandler;
  }

  public final void addListener(ChannelListener listener) {
    listeners.add(listener);
  }

  /**
   * Waits until CONNECTED. Throws a ConnectorException when the negotiation fails, when the activation
   * fails or is cancelled (with the cause of a failed hello handshake), and when the timeout passes.
   */
  public final void waitForConnection(long timeoutMillis) throws ConnectorException {
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
    synchronized (this) {
      while (state != ConnectorState.CONNECTED) {
        if (negotiationException != null) {
          throw new ConnectorException("Negotiation failed", negotiationException);
        }

        if (state == ConnectorState.DISCONNECTED) {
          throw new ConnectorException("Connection failed", handshakeFailure);
        }

        long remaining = deadline - System.nanoTime();
        if (remaining <= 0) {
          throw new ConnectorException("Timed out waiting for the connection");
        }

        try {
          TimeUnit.NANOSECONDS.timedWait(this, remaining);
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
          throw new ConnectorException("Interrupted while waiting for the connection", ex);
        }
      }
    }
  }

  /**
   * Returns a new, empty buffer of {@link #BUFFER_CAPACITY} bytes.
   */
  public IBuffer provideBuffer() {
    return new Buffer(BUFFER_CAPACITY);
  }

  public final ControlChannel getInternalControlChannel() {
    return controlChannel;
  }

  public final InternalChannel getChannel(short channelID) {
    return channels.get(channelID);
  }

  /**
   * Opens a channel and registers it with the peer. A CLIENT numbers its channels 1, 2, ..., a SERVER -1,
   * -2, ...
   */
  public final IChannel openChannel() {
    short channelID;
    synchronized (this) {
      channelID = getLocation() == Location.CLIENT ? ++lastChannelID : --lastChannelID;
    }

    Channel channel = new Channel(this, channelID);
    channels.put(channelID, channel);
    getInternalControlChannel().sendRegistration(channelID);
    fireElementAddedEvent(channel);
    return channel;
  }

  /**
   * Adds the channel that the peer's registration names.
   */
  public final void addChannel(short channelID) {
    Channel channel = new Channel(this, channelID);
    channels.put(channelID, channel);
    fireElementAddedEvent(channel);
  }

  /**
   * Removes the channel that the peer's deregistration names, without telling the peer.
   */
  public final void removeChannel(short channelID) {
    Channel channel = channels.get(channelID);
    if (channel != null) {
      channel.close(false);
    }
  }

  public void fireElementAddedEvent(IChannel channel) {
    for (ChannelListener listener : listeners) {
      listener.channelAdded(channel);
    }
  }

  public void fireElementRemovedEvent(IChannel channel) {
    for (ChannelListener listener : listeners) {
      listener.channelRemoved(channel);
    }
  }

  /**
   * Marks the peer's hello received for the current handshake.
   */
  public final void controlHelloReceived() {
    controlHelloDone(handshakeGeneration, false);
  }

  /**
   * Holds the negotiation bytes that the peer sent until the receiver takes them.
   */
  public final void receiveNegotiationData(ByteBuffer data) {
    ByteBuffer copy = ByteBuffer.allocate(data.remaining());
    copy.put(data).flip();
    synchronized (this) {
      negotiationData.addLast(copy);
    }

    deliverNegotiationData();
  }

  @Override
  protected boolean isDeferredActivation() {
    return true;
  }

  @Override
  protected void doActivate() throws Exception {
    super.doActivate();
    synchronized (this) {
      ++handshakeGeneration;
      helloSent = false;
      helloReceived = false;
      handshakeEnded = false;
      handshakeFailure = null;
      negotiationException = null;
      negotiationContext = null;
      negotiationData.clear();
      userID = null;
      lastChannelID = 0;
      controlChannel = new ControlChannel(this);
    }

    setStateIf(ConnectorState.CONNECTING, () -> true);
  }

  /**
   * Closes every channel without sending anything.
   */
  @Override
  protected void doDeactivate() throws Exception {
    Channel control = controlChannel;
    if (control != null) {
      control.close(false);
    }

    for (Channel channel : channels.values()) {
      channel.close(false);
    }

    scheduler.clear();
    setStateIf(ConnectorState.DISCONNECTED, () -> true);
    super.doDeactivate();
  }

  /**
   * Checks the condition and changes the state atomically, under this. CONNECTED ends the deferred
   * activation before waiters wake; NEGOTIATING starts the negotiator.
   */
  protected final boolean setStateIf(ConnectorState newState, BooleanSupplier condition) {
    ConnectorState oldState;
    synchronized (this) {
      if (!condition.getAsBoolean()) {
        return false;
      }

      oldState = state;
      state = newState;
      if (newState == ConnectorState.CONNECTED) {
        deferredActivate(true);
      }

      notifyAll();
    }

    if (newState == ConnectorState.NEGOTIATING && oldState != newState) {
      startNegotiation();
    }

    return true;
  }

  protected final void setUserID(String userID) {
    this.userID = userID;
  }

  protected final void setNegotiationException(NegotiationException negotiationException) {
    synchronized (this) {
      this.negotiationException = negotiationException;
      notifyAll();
    }
  }

  protected final long controlHandshakeGeneration() {
    return handshakeGeneration;
  }

  /**
   * Sends this side's hello.
   */
  protected void leaveConnecting() {
    getInternalControlChannel().sendHello();
  }

  protected final void controlHelloSent(long generation) {
    controlHelloDone(generation, true);
  }

  protected final boolean isCurrentControlHandshakeGeneration(long generation) {
    return generation == handshakeGeneration;
  }

  /**
   * Ends a pending handshake with the cause, which a caller waiting for the connection gets.
   */
  protected final void failControlHandshakeIfPending(Throwable cause) {
    synchronized (this) {
      if (handshakeEnded) {
        return;
      }

      handshakeEnded = true;
      handshakeFailure = cause != null ? cause
          : new ConnectorException("Connection closed before the control hello handshake completed");
      notifyAll();
    }
  }

  /**
   * Whether the buffer is a hello on the control channel; read from position 0, since the transport may
   * have consumed it.
   */
  protected final boolean isControlHelloBuffer(InternalChannel channel, IBuffer buffer) {
    if (channel != controlChannel) {
      return false;
    }

    ByteBuffer frame = buffer.getByteBuffer().duplicate();
    frame.position(0);
    return ControlChannel.isWellFormedHelloFrame(frame);
  }

  /**
   * Returns a scheduled channel that has a buffer to send, the control channel first, and drops the
   * scheduled channels before it that have none.
   */
  protected final InternalChannel selectScheduledChannel() {
    synchronized (scheduler) {
      if (hasBufferToSend(controlChannel)) {
        return controlChannel;
      }

      for (Iterator<InternalChannel> it = scheduler.iterator(); it.hasNext();) {
        InternalChannel channel = it.next();
        if (hasBufferToSend(channel)) {
          return channel;
        }

        it.remove();
      }

      return null;
    }
  }

  /**
   * Drops the channel if it has nothing left to send, else moves it behind the others if moveBehind is
   * set; then calls onSendingRequired() while any buffer is still queued.
   */
  protected final void completeScheduledChannel(InternalChannel channel, boolean moveBehind) {
    boolean pending;
    synchronized (scheduler) {
      if (!hasBufferToSend(channel)) {
        scheduler.remove(channel);
      } else if (moveBehind) {
        scheduler.remove(channel);
        scheduler.add(channel);
      }

      pending = scheduler.stream().anyMatch(SchedulingConnector::hasBufferToSend);
    }

    if (pending) {
      onSendingRequired();
    }
  }

  protected final void stopSendingIfIdle() {
    if (scheduler.isEmpty()) {
      onSendingNoLongerRequired();
    }
  }

  /**
   * Schedules every channel that has buffers queued; with notify, calls onSendingRequired() if any has.
   */
  protected final void restoreSendingInterest(boolean notify) {
    boolean pending;
    synchronized (scheduler) {
      Stream.concat(Stream.of(controlChannel), channels.values().stream())
          .filter(SchedulingConnector::hasBufferToSend).forEach(scheduler::add);
      pending = !scheduler.isEmpty();
    }

    if (notify && pending) {
      onSendingRequired();
    }
  }

  protected final Collection<InternalChannel> getScheduler() {
    return scheduler;
  }

  protected abstract INegotiationContext createNegotiationContext();

  /**
   * Called exactly once per handshake, when this side's hello has been sent and the peer's received.
   */
  protected abstract void advanceConnectionAfterHandshake(long generation);

  protected abstract void onControlHandshakeCompleted(long generation);

  protected abstract void onSendingRequired();

  protected abstract void onSendingNoLongerRequired();

  void scheduleChannel(InternalChannel channel) {
    scheduler.add(channel);
    onSendingRequired();
  }

  void deregisterChannel(Channel channel, boolean notifyPeer) {
    scheduler.remove(channel);
    if (!channels.remove(channel.getID(), channel)) {
      return;
    }

    if (notifyPeer) {
      getInternalControlChannel().sendDeregistration(channel.getID());
    }

    fireElementRemovedEvent(channel);
  }

  private void controlHelloDone(long generation, boolean sent) {
    synchronized (this) {
      if (generation != handshakeGeneration || handshakeEnded) {
        return;
      }

      helloSent |= sent;
      helloReceived |= !sent;
      handshakeEnded = helloSent && helloReceived;
      if (!handshakeEnded) {
        return;
      }
    }

    advanceConnectionAfterHandshake(generation);
  }

  private void startNegotiation() {
    INegotiationContext context = createNegotiationContext();
    synchronized (this) {
      negotiationContext = context;
    }

    negotiator.negotiate(context);
    deliverNegotiationData();
  }

  /**
   * Hands the held bytes to the receiver one at a time, in order, once the context has a receiver. Bytes
   * that arrive before this side is NEGOTIATING wait for it.
   */
  private void deliverNegotiationData() {
    while (true) {
      INegotiationContext context;
      ByteBuffer data;
      synchronized (this) {
        context = negotiationContext;
        if (negotiationDataDelivering || context == null || context.getReceiver() == null
            || negotiationData.isEmpty()) {
          return;
        }

        data = negotiationData.removeFirst();
        negotiationDataDelivering = true;
      }

      try {
        context.getReceiver().receiveBuffer(context, data);
      } finally {
        synchronized (this) {
          negotiationDataDelivering = false;
        }
      }
    }
  }

  private static boolean hasBufferToSend(InternalChannel channel) {
    if (channel == null) {
      return false;
    }

    Queue<IBuffer> queue = channel.getSendQueue();
    synchronized (queue) {
      return channel.isActive() && !queue.isEmpty();
    }
  }

  /**
   * Notified when channels are added and removed.
   */
  public interface ChannelListener {
    void channelAdded(IChannel channel);

    void channelRemoved(IChannel channel);
  }

  public static final class Config {
    private volatile ExecutorService receiveExecutor;

    public ExecutorService getReceiveExecutor() {
      return receiveExecutor;
    }

    public void setReceiveExecutor(ExecutorService receiveExecutor) {
      this.receiveExecutor = receiveExecutor;
    }
  }
}
