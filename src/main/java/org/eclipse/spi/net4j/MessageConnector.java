/*
 * Multiplexes Net4j channels over a message transport that delivers whole frames, keeping at most
 * one send in flight and one receive credit outstanding. Every activation, failed activation and
 * deactivation advances a generation counter; transport callbacks, scheduled tasks and in-flight
 * sends carry the generation they were made for, so work from a torn-down connection is dropped
 * instead of touching the next one. Outgoing buffers go from the scheduler through schedulePump
 * and sendNext to the transport, and the send callback leads back to finishPump. Incoming frames
 * go from receive through a shared queue and dispatchReceivedBuffers to per-channel
 * ChannelReceiveQueue workers, and registration or deregistration control frames raise a barrier
 * that holds later frames until the channel set changes. The connector's monitors are nested in
 * the order this, activationLock, transportLock.
 */
package org.eclipse.spi.net4j;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.internal.net4j.ControlChannel;
import org.eclipse.internal.net4j.bundle.OM;
import org.eclipse.net4j.ILocationAware;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.buffer.BufferState;
import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.channel.IChannel;
import org.eclipse.net4j.connector.ConnectorException;
import org.eclipse.net4j.connector.ConnectorState;
import org.eclipse.net4j.util.concurrent.ConcurrencyUtil;
import org.eclipse.net4j.util.lifecycle.LifecycleState;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.security.INegotiationContext;
import org.eclipse.net4j.util.security.NegotiationContext;
import org.eclipse.net4j.util.security.NegotiationException;

/**
 * Connector that multiplexes Net4j channels over a message-oriented {@link IMessageConnection}.
 */
public class MessageConnector extends SchedulingConnector {
  /**
   * Marks that no barrier opcode is pending; it is compared against the ControlChannel lifecycle
   * opcodes, so it must differ from both.
   */
  private static final byte NO_RECEIVE_CONTROL_BARRIER_OPCODE = -1;

  /**
   * Default cap, in bytes, on received frames kept in transport-owned memory until released: 1
   * MiB.
   */
  private static final long DEFAULT_ZERO_COPY_RECEIVE_BUDGET = 1024L * 1024L;

  /**
   * Default cap, in bytes, on frames copied into heap buffers once the zero-copy budget is full: 4
   * MiB.
   */
  private static final long DEFAULT_COPY_RECEIVE_BUDGET = 4L * 1024L * 1024L;

  /**
   * Read once at class load from a system property; a negative value fails class initialization.
   */
  private static final long DEFAULT_GRACEFUL_CLOSE_TIMEOUT = getDefaultGracefulCloseTimeout();

  /**
   * Values of activationOutcome, which doBeforeActivate and doActivate reset to pending for each
   * attempt.
   */
  private static final int ACTIVATION_PENDING = 0;

  private static final int ACTIVATION_SUCCEEDED = 1;

  private static final int ACTIVATION_FAILED = 2;

  /**
   * Results of ChannelReceiveQueue.enqueue: refused because the queue is closed, appended behind a
   * running worker, or appended to an idle queue whose caller must then call start.
   */
  private static final int RECEIVE_ENQUEUE_REJECTED = 0;

  private static final int RECEIVE_ENQUEUE_QUEUED = 1;

  private static final int RECEIVE_ENQUEUE_START = 2;

  /**
   * Guards the activation outcome, the pending termination and the deactivation claim. It is also
   * held while sendNext selects a channel and while receive dispatch looks one up, and it is
   * always taken before transportLock.
   */
  private final Object activationLock = new Object();

  /**
   * Guards the connection, generation, pump flags, in-flight send, receive credit, receive queues
   * and barrier; it is the innermost of the connector's own monitors.
   */
  private final Object transportLock = new Object();

  private final long zeroCopyReceiveBudgetBytes;

  private final long copyReceiveBudgetBytes;

  /**
   * Cleared by doDeactivate and by a failed doActivate, so callbacks compare it with the source
   * they captured, and setConnection is needed again before the next activation.
   */
  private IMessageConnection connection;

  private ILocationAware.Location location = ILocationAware.Location.CLIENT;

  /**
   * True once the transport reported ready for the current generation and it has not since closed,
   * failed or been cancelled.
   */
  private volatile boolean ready;

  /**
   * True once connection.start has returned in doActivate; until then a ready callback only
   * records ready, and a closed callback fails the activation instead of closing the connector.
   */
  private boolean activationComplete;

  /**
   * Cause recorded by a closed callback that arrives during start; doActivate rethrows it wrapped
   * in a ConnectorException.
   */
  private Throwable activationFailure;

  /**
   * Keeps doDeactivate and a failed activation from aborting a connection that was already aborted
   * or that the transport reported closed.
   */
  private boolean abortIssued;

  /**
   * Decides whether a cancel tears the attempt down at once, while pending, or defers it until the
   * lifecycle reaches ACTIVE, once success was claimed.
   */
  private volatile int activationOutcome;

  /**
   * Set by a cancel that arrives after success was claimed; completeConnection consumes it and
   * calls deactivate when the lifecycle is ACTIVE.
   */
  private boolean terminationPending;

  /**
   * Generation whose scheduled deactivation is running, or 0 for none; the first generation is 1,
   * so 0 never names a real generation.
   */
  private long deactivationClaim;

  /**
   * Set once the current generation starts tearing down; most callbacks and pump steps stop on it
   * even while the generation still matches.
   */
  private volatile boolean closing;

  /**
   * Comparing a captured value with this counter decides whether work is stale. Example: a
   * listener created for generation 3 does nothing once doDeactivate has raised the counter to 4.
   */
  private volatile long generation;

  /**
   * Transport generation and control-handshake generation captured together in leaveConnecting, so
   * a later handshake completion is matched to the transport that was current when connecting
   * ended.
   */
  private volatile long controlHandshakeTransportGeneration = -1L;

  private volatile long controlHandshakeGeneration = -1L;

  /**
   * pumpScheduled is true while a pump task is queued, pumpRunning while sendNext runs, and
   * pumpRequested when more work arrived meanwhile and finishPump should schedule again.
   */
  private boolean pumpRequested;

  private boolean pumpScheduled;

  private boolean pumpRunning;

  /**
   * The single send owned by the pump; while it is non-null no further buffer is selected.
   */
  private InFlight inFlight;

  /**
   * Set when the transport refused a send; the pump stays idle until a writable callback clears
   * it.
   */
  private boolean rejected;

  /**
   * Records a writable callback that arrived while send was still executing, so a refusal from
   * that same call resumes pumping instead of setting rejected.
   */
  private boolean writableWhileSubmitting;

  /**
   * True only after the current connection generation submits one receive credit and before its callback consumes it.
   */
  private boolean receiveCredit;

  /**
   * Replaced on every activation; release actions capture the instance they reserved from, so
   * buffers from an older generation return their bytes to the old instance.
   */
  private ReceiveAccounting receiveAccounting;

  /**
   * Keyed by identity; an entry is removed when its channel is removed, and the whole map is
   * detached on teardown.
   */
  private final Map<InternalChannel, ChannelReceiveQueue> channelReceiveQueues = new IdentityHashMap<InternalChannel, ChannelReceiveQueue>();

  /**
   * Frames accepted from the transport but not yet routed to a channel dispatcher.
   */
  private final ArrayDeque<IBuffer> receiveQueue = new ArrayDeque<IBuffer>();

  /**
   * Frames for the channel named by a pending registration barrier, held until the registration is
   * applied or abandoned.
   */
  private final ArrayDeque<IBuffer> pendingReceiveQueue = new ArrayDeque<IBuffer>();

  /**
   * True while one thread owns draining receiveQueue; it is cleared when draining finishes or
   * parks at a barrier.
   */
  private boolean receiveDispatchScheduled;

  /**
   * Pre-incremented before use, so the first barrier gets sequence 1 and a barrier sequence of 0
   * means no barrier.
   */
  private long nextReceiveControlSequence;

  private long receiveControlBarrierSequence;

  /**
   * Channel ID and opcode of the control frame behind the current barrier; Short.MIN_VALUE and
   * NO_RECEIVE_CONTROL_BARRIER_OPCODE when there is none.
   */
  private short receiveControlBarrierChannelID = Short.MIN_VALUE;

  private byte receiveControlBarrierOpcode = NO_RECEIVE_CONTROL_BARRIER_OPCODE;

  /**
   * True while a requestReceive task is queued, so scheduleReceiveRequest posts at most one.
   */
  private boolean receiveRequestScheduled;

  /**
   * gracefulCloseRequested asks for a close once sending is idle; gracefulCloseStarted records
   * that the transport's closeGracefully was already called, which also keeps the pump from
   * running.
   */
  private boolean gracefulCloseRequested;

  private boolean gracefulCloseStarted;

  /**
   * In milliseconds; zero makes deactivation skip the graceful close and abort at once.
   */
  private volatile long gracefulCloseTimeout = DEFAULT_GRACEFUL_CLOSE_TIMEOUT;

  /**
   * Latch for the generation held in transportTerminationGeneration, counted down when that
   * transport fails or closes; doBeforeDeactivate waits on it.
   */
  private CountDownLatch transportTermination;

  private long transportTerminationGeneration;

  /**
   * Set by doBeforeDeactivate so that a close or failure during its wait does not also schedule a
   * deactivation.
   */
  private boolean deactivationOwnsTermination;

  /**
   * Records an interrupt seen while waiting, so doDeactivate restores the thread's interrupt
   * status after its cleanup.
   */
  private boolean deactivationInterrupted;

  /**
   * Each received frame is charged first to the zero-copy budget and, if that is full, copied and
   * charged to the copy budget. With zero for both, any non-empty frame other than a hello fails
   * the transport.
   */
  public MessageConnector(long zeroCopyReceiveBudgetBytes, long copyReceiveBudgetBytes) {
    if (zeroCopyReceiveBudgetBytes < 0 || copyReceiveBudgetBytes < 0) {
      throw new IllegalArgumentException("Receive budgets must not be negative");
    }

    this.zeroCopyReceiveBudgetBytes = zeroCopyReceiveBudgetBytes;
    this.copyReceiveBudgetBytes = copyReceiveBudgetBytes;
  }

  public MessageConnector() {
    this(DEFAULT_ZERO_COPY_RECEIVE_BUDGET, DEFAULT_COPY_RECEIVE_BUDGET);
  }

  /**
   * checkInactive restricts this to an inactive connector; deactivation clears the field, so it
   * must be set again before each activation.
   */
  public final void setConnection(IMessageConnection connection) {
    checkInactive();
    if (connection == null) {
      throw new IllegalArgumentException("connection == null");
    }

    this.connection = connection;
  }

  /**
   * CONNECTED goes through completeConnection, which applies it only while the captured connection
   * and generation are current and activation has not failed; other states go straight to the
   * superclass.
   */
  @Override
  public void setState(ConnectorState newState) throws ConnectorException {
    if (newState == ConnectorState.CONNECTED) {
      IMessageConnection source;
      long callbackGeneration;
      synchronized (transportLock) {
        source = connection;
        callbackGeneration = generation;
      }

      completeConnection(source, callbackGeneration);
      return;
    }

    super.setState(newState);
  }

  @Override
  public final ILocationAware.Location getLocation() {
    return location;
  }

  public final void setLocation(ILocationAware.Location location) {
    checkInactive();
    if (location == null) {
      throw new IllegalArgumentException("location == null");
    }

    this.location = location;
  }

  @Override
  public void fireElementAddedEvent(IChannel channel) {
    // The receive side reacts before listeners are notified: a matching registration barrier is
    // lifted and its held frames are requeued ahead of later ones.
    receiveChannelChanged(channel, true);
    super.fireElementAddedEvent(channel);
  }

  @Override
  public void fireElementRemovedEvent(IChannel channel) {
    // The channel's receive dispatcher is closed and its queued frames released, then a matching
    // deregistration barrier is lifted.
    receiveChannelChanged(channel, false);
    super.fireElementRemovedEvent(channel);
  }

  /**
   * Requests an orderly connection close after the already-submitted outgoing data has completed. Calling this method on
   * a not-yet-ready connector is safe but has no effect until the connection becomes ready.
   */
  public final void closeGracefully() {
    IMessageConnection current;
    synchronized (transportLock) {
      gracefulCloseRequested = true;
      // Before ready the request is only recorded; connectionReady later schedules the pump, whose
      // finishPump starts the close once sending is idle.
      current = ready ? connection : null;
    }

    if (current != null) {
      // The pump starts the close, not this thread, so buffers already queued are sent first.
      schedulePump();
    }
  }

  /**
   * Returns the maximum time, in milliseconds, that deactivation waits for an adapter's graceful close to finish.
   */
  public final long getGracefulCloseTimeout() {
    return gracefulCloseTimeout;
  }

  /**
   * Sets the maximum time, in milliseconds, that deactivation waits for an adapter's graceful close to finish.
   */
  public final void setGracefulCloseTimeout(long gracefulCloseTimeout) {
    if (gracefulCloseTimeout < 0) {
      throw new IllegalArgumentException("gracefulCloseTimeout must not be negative");
    }

    this.gracefulCloseTimeout = gracefulCloseTimeout;
  }

  /**
   * Called after a failed activation has reached its passive state.
   */
  protected void onActivationFailed() {
  }

  @Override
  protected void onSendingRequired() {
    // Starts a pump, or flags a rerun if one is already queued or running.
    schedulePump();
  }

  @Override
  protected void onSendingNoLongerRequired() {
    // With nothing left to send a requested graceful close may start now; requestIfBusy is false
    // because a busy pump's own finishPump tries the close.
    boolean gracefulClose;
    long expectedGeneration;
    synchronized (transportLock) {
      gracefulClose = gracefulCloseRequested;
      expectedGeneration = generation;
    }

    if (gracefulClose) {
      schedulePump(expectedGeneration, false);
    }
  }

  @Override
  protected void onControlHandshakeCompleted(long generation) {
    // Handshake generations not recorded by leaveConnecting are ignored; the pump is keyed to the
    // transport generation captured with it.
    if (controlHandshakeGeneration == generation) {
      schedulePump(controlHandshakeTransportGeneration);
    }
  }

  @Override
  protected void leaveConnecting() {
    // Both generations are recorded before the superclass leaves the connecting state, so they are
    // already in place for advanceConnectionAfterHandshake and onControlHandshakeCompleted.
    long handshakeGeneration = controlHandshakeGeneration();
    synchronized (transportLock) {
      controlHandshakeTransportGeneration = generation;
      controlHandshakeGeneration = handshakeGeneration;
    }

    super.leaveConnecting();
  }

  @Override
  protected void advanceConnectionAfterHandshake(long handshakeGeneration) {
    // Handshakes from an older attempt are ignored. Without a negotiator the connector goes
    // straight to CONNECTED; with one it moves to NEGOTIATING only while both the handshake and
    // transport generations are still current.
    if (controlHandshakeGeneration != handshakeGeneration || !isCurrentControlHandshakeGeneration(handshakeGeneration)) {
      return;
    }

    long transportGeneration = controlHandshakeTransportGeneration;
    if (getNegotiator() == null) {
      IMessageConnection source = connection;
      if (completeConnection(source, transportGeneration)) {
        onControlHandshakeCompleted(handshakeGeneration);
      }
      return;
    }

    boolean progressed = setStateIf(ConnectorState.NEGOTIATING,
        () -> isCurrentControlHandshakeGeneration(handshakeGeneration) && generation == transportGeneration);
    if (progressed) {
      onControlHandshakeCompleted(handshakeGeneration);
    }
  }

  /**
   * Number of channels that currently have a receive dispatcher.
   */
  protected final int getReceiveQueueCount() {
    synchronized (transportLock) {
      return channelReceiveQueues.size();
    }
  }

  /**
   * Cancels the activation of whichever generation is current at the time of the call.
   */
  protected final void terminatePendingActivation() {
    long expectedGeneration;
    synchronized (transportLock) {
      expectedGeneration = generation;
    }

    terminatePendingActivation(expectedGeneration);
  }

  @Override
  protected INegotiationContext createNegotiationContext() {
    // The connection and generation are captured at creation, so a negotiation that finishes after
    // a teardown or reconnect cannot change the state of a newer connection.
    final IMessageConnection contextConnection;
    final long contextGeneration;
    synchronized (transportLock) {
      contextConnection = connection;
      contextGeneration = generation;
    }

    return new NegotiationContext() {
      private IBuffer buffer;

      public ByteBuffer getBuffer() {
        // Each call provides a fresh buffer with the control channel ID and the negotiation opcode
        // already written; only the latest one can be transmitted.
        buffer = provideBuffer();
        ByteBuffer bytes = buffer.startPutting(ControlChannel.CONTROL_CHANNEL_ID);
        bytes.put(ControlChannel.OPCODE_NEGOTIATION);
        return bytes;
      }

      public void transmitBuffer(ByteBuffer buffer) {
        // Only the ByteBuffer from the most recent getBuffer is accepted, and only once, because
        // the field is cleared before sending.
        if (this.buffer == null || this.buffer.getByteBuffer() != buffer) {
          throw new IllegalArgumentException("The passed buffer is not the last that was produced");
        }

        IBuffer outgoing = this.buffer;
        this.buffer = null;
        try {
          getInternalControlChannel().sendBuffer(outgoing);
        } catch (RuntimeException | Error ex) {
          // On a send failure the buffer is released here unless it was already released, and the
          // failure is rethrown.
          if (outgoing.getState() != BufferState.RELEASED) {
            outgoing.release();
          }

          throw ex;
        }
      }

      public void setUserID(String userID) {
        MessageConnector.this.setUserID(userID);
      }

      @Override
      public void setFinished(boolean success) {
        // Success completes the connection, and a stale context returns without finishing. Failure
        // wraps getInfo in a NegotiationException unless it already is one, records it, finishes,
        // and then deactivates on the receive executor rather than on the calling thread.
        if (success) {
          if (!completeConnection(contextConnection, contextGeneration)) {
            return;
          }
        } else {
          if (!isCurrentConnection(contextConnection, contextGeneration)) {
            return;
          }

          Object info = getInfo();
          NegotiationException failure = info instanceof NegotiationException ? (NegotiationException)info
              : new NegotiationException("Message connector negotiation failed" + (info == null ? "" : ": " + info));
          MessageConnector.this.setNegotiationException(failure);
        }

        super.setFinished(success);
        if (!success) {
          ConcurrencyUtil
              .execute(MessageConnector.this.getConfig().getReceiveExecutor(), () -> MessageConnector.this.deactivate());
        }
      }
    };
  }

  protected void doCancelActivation() {
    // Cancelling delegates to terminatePendingActivation for the current generation.
    terminatePendingActivation();
  }

  @Override
  protected void doBeforeActivate() throws Exception {
    synchronized (activationLock) {
      // Activation is refused while a scheduled deactivation of an earlier generation still runs;
      // the outcome is reset before the superclass runs.
      if (deactivationClaim != 0) {
        throw new ConnectorException("A previous connection generation is still being deactivated");
      }

      activationOutcome = ACTIVATION_PENDING;
      terminationPending = false;
    }

    super.doBeforeActivate();
    if (connection == null) {
      throw new IllegalStateException("connection == null");
    }
  }

  @Override
  protected void doActivate() throws Exception {
    super.doActivate();

    long currentGeneration;
    IMessageConnection current;
    // Holding all three monitors makes the reset and the generation increment exclusive with every
    // guarded callback and pump step of the previous generation.
    synchronized (this) {
      synchronized (activationLock) {
        synchronized (transportLock) {
          // The new generation makes listeners, pump tasks and in-flight sends of the previous one
          // stale.
          currentGeneration = ++generation;
          ready = false;
          activationComplete = false;
          activationFailure = null;
          abortIssued = false;
          activationOutcome = ACTIVATION_PENDING;
          terminationPending = false;
          closing = false;
          rejected = false;
          writableWhileSubmitting = false;
          receiveCredit = false;
          // Fresh budgets per activation; buffers still held from the previous generation release
          // into the old instance.
          receiveAccounting = new ReceiveAccounting(zeroCopyReceiveBudgetBytes, copyReceiveBudgetBytes);
          receiveQueue.clear();
          pendingReceiveQueue.clear();
          channelReceiveQueues.clear();
          receiveDispatchScheduled = false;
          nextReceiveControlSequence = 0L;
          receiveControlBarrierSequence = 0L;
          receiveControlBarrierChannelID = Short.MIN_VALUE;
          receiveControlBarrierOpcode = NO_RECEIVE_CONTROL_BARRIER_OPCODE;
          receiveRequestScheduled = false;
          gracefulCloseRequested = false;
          gracefulCloseStarted = false;
          // A fresh latch bound to this generation; only this generation's failure or close counts
          // it down.
          transportTermination = new CountDownLatch(1);
          transportTerminationGeneration = currentGeneration;
          deactivationOwnsTermination = false;
          deactivationInterrupted = false;
          pumpRequested = false;
          pumpScheduled = false;
          pumpRunning = false;
          inFlight = null;
          current = connection;
        }
      }
    }

    try {
      // The transport may call ready or closed before start returns; those callbacks only record
      // state because activationComplete is still false.
      current.start(new ConnectionListener(current, currentGeneration));
      boolean becomeReady;
      Throwable failure;
      synchronized (transportLock) {
        // A concurrent teardown has already moved on, so this attempt ends without acting on the
        // callbacks.
        if (!isCurrent(current, currentGeneration)) {
          return;
        }

        activationComplete = true;
        becomeReady = ready && !closing;
        failure = activationFailure;
      }

      if (failure != null) {
        throw new ConnectorException("Message connection closed during activation", failure);
      }
      // A ready callback that arrived during start is acted on now, outside transportLock.
      if (becomeReady) {
        connectionReady(current, currentGeneration);
      }
    } catch (RuntimeException | Error ex) {
      // If this attempt is still current, the generation is advanced so later callbacks are stale,
      // queued frames are released, the connection is aborted once and the superclass deactivation
      // runs, with cleanup failures added as suppressed. A superseded attempt only rethrows.
      ReceiveState detached = null;
      boolean currentAttempt;
      boolean abortCurrent;
      synchronized (this) {
        synchronized (activationLock) {
          synchronized (transportLock) {
            currentAttempt = isCurrent(current, currentGeneration);
            if (currentAttempt) {
              ++generation;
              detached = detachReceiveQueuesLocked();
              ready = false;
              closing = true;
              receiveCredit = false;
              receiveRequestScheduled = false;
              connection = null;
              abortCurrent = !abortIssued;
              abortIssued = true;
            } else {
              abortCurrent = false;
            }
          }
        }
      }

      if (!currentAttempt) {
        throw ex;
      }

      releaseReceiveState(detached);
      try {
        if (abortCurrent) {
          current.abort();
        }
      } catch (RuntimeException | Error abortException) {
        ex.addSuppressed(abortException);
      }

      try {
        super.doDeactivate();
      } catch (Exception cleanupException) {
        ex.addSuppressed(cleanupException);
      }

      throw ex;
    }
  }

  @Override
  protected void doBeforeDeactivate() throws Exception {
    super.doBeforeDeactivate();

    // An orderly close is tried before teardown: this deactivation claims the close, asks for a
    // graceful close once sending is idle, and waits up to gracefulCloseTimeout for the transport
    // to terminate. A connector that is not ready, already closing or inactive goes straight to
    // doDeactivate.
    long timeout = gracefulCloseTimeout;
    long deadline;
    long expectedGeneration;
    CountDownLatch termination;
    synchronized (transportLock) {
      expectedGeneration = generation;
      if (!ready || connection == null || closing || !isActive()) {
        return;
      }

      deactivationOwnsTermination = true;
      // The latch is waited on only if it belongs to this generation.
      termination = transportTerminationGeneration == expectedGeneration ? transportTermination : null;
      // With a zero timeout ownership is still claimed, so a close callback schedules no second
      // deactivation, but no graceful close is requested.
      if (timeout == 0) {
        return;
      }

      gracefulCloseRequested = true;
    }

    // Example: with the 2000 ms default the deadline lies 2,000,000,000 ns ahead, and the wait
    // below uses only what remains of it.
    deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
    startGracefulCloseIfIdle(expectedGeneration);
    boolean closeInProgress;
    synchronized (transportLock) {
      closeInProgress = generation == expectedGeneration && gracefulCloseStarted;
    }

    // Buffers are still queued, so the pump drains them and its finishPump starts the close.
    if (!closeInProgress) {
      schedulePump(expectedGeneration);
    }

    if (termination != null) {
      boolean interrupted = false;
      try {
        long remaining = deadline - System.nanoTime();
        if (remaining > 0) {
          try {
            termination.await(remaining, TimeUnit.NANOSECONDS);
          } catch (InterruptedException ex) {
            // The interrupt is kept here and also for doDeactivate, which clears the status during
            // cleanup and restores it afterwards.
            interrupted = true;
            synchronized (transportLock) {
              if (generation == expectedGeneration) {
                deactivationInterrupted = true;
              }
            }
          }
        }

        // A timeout is only logged; doDeactivate then aborts whatever is left.
        if (!interrupted && termination.getCount() != 0) {
          OM.LOG.warn("Timed out waiting for graceful message connection shutdown after " + timeout + " ms");
        }
      } finally {
        if (interrupted) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  @Override
  protected void doDeactivate() throws Exception {
    ReceiveState detached;
    IMessageConnection current;
    boolean abort;
    boolean restoreInterrupt;
    // One locked step: the generation is advanced so outstanding callbacks become stale, receive
    // frames are detached, any in-flight send is marked detached so its completion only returns
    // buffer ownership, and the connection is taken for an abort unless it was already aborted or
    // closed.
    synchronized (this) {
      synchronized (activationLock) {
        synchronized (transportLock) {
          ++generation;
          detached = detachReceiveQueuesLocked();
          ready = false;
          closing = true;
          receiveCredit = false;
          receiveRequestScheduled = false;
          gracefulCloseRequested = false;
          gracefulCloseStarted = false;
          deactivationOwnsTermination = false;
          rejected = false;
          InFlight pending = inFlight;
          if (pending != null) {
            pending.detached = true;
          }
          inFlight = null;
          pumpRequested = false;
          pumpRunning = false;
          pumpScheduled = false;
          current = connection;
          connection = null;
          abort = current != null && !abortIssued;
          abortIssued = true;
          // Clears the thread's interrupt status so abort and superclass cleanup run
          // uninterrupted; it is restored at the end, together with an interrupt recorded by
          // doBeforeDeactivate.
          boolean interrupted = Thread.interrupted();
          restoreInterrupt = deactivationInterrupted || interrupted;
          deactivationInterrupted = false;
        }
      }
    }

    // Buffers and dispatchers are released outside the monitors, because release actions run
    // transport-supplied code.
    releaseReceiveState(detached);
    try {
      if (abort) {
        current.abort();
      }
    } finally {
      try {
        super.doDeactivate();
      } finally {
        if (restoreInterrupt) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /**
   * Schedules a pump for whichever generation is current.
   */
  private void schedulePump() {
    long expectedGeneration;
    synchronized (transportLock) {
      expectedGeneration = generation;
    }

    schedulePump(expectedGeneration);
  }

  private void schedulePump(long expectedGeneration) {
    schedulePump(expectedGeneration, true);
  }

  /**
   * At most one pump task per generation is queued or running. If one is, requestIfBusy only sets
   * pumpRequested so finishPump schedules again. No task is started while not ready, closing,
   * closing gracefully, a send is in flight, the last send was refused, or the lifecycle is none
   * of active, negotiating or connecting.
   */
  private void schedulePump(long expectedGeneration, boolean requestIfBusy) {
    ExecutorService executor = getConfig().getReceiveExecutor();
    synchronized (transportLock) {
      if (generation != expectedGeneration) {
        return;
      }

      if (pumpRunning || pumpScheduled) {
        if (requestIfBusy) {
          pumpRequested = true;
        }
        return;
      }

      if (!ready || closing || gracefulCloseStarted || inFlight != null || rejected || !isSendPumpAvailable()) {
        return;
      }

      pumpScheduled = true;
    }

    try {
      ConcurrencyUtil.execute(executor, () -> {
        boolean eligible;
        synchronized (transportLock) {
          if (generation != expectedGeneration) {
            return;
          }

          pumpScheduled = false;
          // Checked again on the executor because state may have changed since scheduling; an
          // ineligible pump drops its request and may start a requested graceful close.
          eligible = ready && !closing && !gracefulCloseStarted && inFlight == null && !rejected
              && isSendPumpAvailable();
          if (!eligible) {
            pumpRequested = false;
          } else {
            pumpRunning = true;
          }
        }

        if (!eligible) {
          startGracefulCloseIfIdle(expectedGeneration);
          return;
        }

        try {
          sendNext(expectedGeneration);
        } catch (RuntimeException | Error ex) {
          transportFailed(expectedGeneration, ex);
        }
      });
    } catch (RuntimeException ex) {
      // If the executor refuses the task the scheduled flag is cleared and the transport failed,
      // since otherwise no pump would run again for this generation.
      synchronized (transportLock) {
        if (generation == expectedGeneration) {
          pumpScheduled = false;
        }
      }

      transportFailed(expectedGeneration, ex);
    }
  }

  private boolean isSendPumpAvailable() {
    // Sending is allowed while connecting and negotiating too, but sendNext then only sends
    // control channel buffers.
    return isActive() || isNegotiating() || isConnecting();
  }

  /**
   * One pump step: picks the next scheduled channel, peeks its head buffer without removing it,
   * records it as the in-flight send and hands it to the transport. The buffer stays in the send
   * queue until finishSendOwnership, and every exit goes through finishPump or finishSubmission so
   * the pump flags are reset.
   */
  private void sendNext(long expectedGeneration) {
    InternalChannel channel = null;
    Queue<IBuffer> queue = null;
    IBuffer buffer = null;
    InFlight send = null;
    boolean selected = false;
    boolean applicationBufferDeferred = false;
    boolean pumpEligible;
    IMessageConnection current;
    synchronized (activationLock) {
      synchronized (transportLock) {
        pumpEligible = generation == expectedGeneration && ready && !closing && !gracefulCloseStarted
            && isSendPumpAvailable() && inFlight == null && !rejected;
        current = connection;
      }

      if (pumpEligible) {
        channel = selectScheduledChannel();
        if (channel == null) {
          // Nothing is scheduled, so the superclass may drop its sending interest.
          stopSendingIfIdle();
        } else if (!isActive() && channel != getInternalControlChannel()) {
          applicationBufferDeferred = true;
        } else {
          queue = channel.getSendQueue();
          // Locks the send queue itself, or transportLock when the channel has none; the channel
          // must still be active and own the same queue, and a Channel must accept the pin.
          synchronized (queue == null ? transportLock : queue) {
            if (queue != null && channel.isActive() && channel.getSendQueue() == queue) {
              buffer = queue.peek();
              if (buffer != null && channel instanceof Channel && !((Channel)channel).pinSendBuffer(buffer)) {
                buffer = null;
              }
            }
          }

          if (buffer != null) {
            send = new InFlight(expectedGeneration, channel, queue, buffer, buffer.isCCAM());
            synchronized (transportLock) {
              // A teardown between selection and this check leaves the send detached, and
              // finishSendOwnership then returns its buffer.
              selected = generation == expectedGeneration && !closing && inFlight == null && ready;
              if (selected) {
                inFlight = send;
              } else {
                send.detached = true;
              }
            }
          }
        }
      }
    }

    // Ineligible and deferred steps end with allowPending false; an empty scheduler or an
    // unavailable buffer ends with true, so a request made meanwhile is retried.
    if (!pumpEligible) {
      finishPump(expectedGeneration, false);
      return;
    }

    if (applicationBufferDeferred) {
      finishPump(expectedGeneration, false);
      return;
    }

    if (channel == null) {
      finishPump(expectedGeneration, true);
      return;
    }

    if (buffer == null) {
      finishPump(expectedGeneration, true);
      return;
    }

    if (!selected) {
      finishSendOwnership(send);
      finishPump(expectedGeneration, false);
      return;
    }

    try {
      final boolean submit;
      synchronized (transportLock) {
        // Checked again under transportLock; a teardown between selection and submission turns the
        // send REJECTED and returns its ownership.
        submit = !closing && generation == expectedGeneration && inFlight == send;
        if (submit) {
          send.state = SendState.SUBMITTING;
        } else {
          send.submitting = false;
          send.state = SendState.REJECTED;
        }
      }

      if (!submit) {
        finishSendOwnership(send);
        finishPump(send.generation, false);
        return;
      }

      try {
        // A failure while preparing the buffer is reported like a transport failure through
        // finishSubmission.
        Net4jUtil.prepareForSending(buffer);
      } catch (RuntimeException | Error ex) {
        finishSubmission(send, false, ex);
        return;
      }

      boolean accepted;
      try {
        // false means the transport cannot take the buffer now; the callback may fire before send
        // returns, which finishSubmission and providerCompleted reconcile.
        accepted = current.send(buffer, new SendCallback(send));
      } catch (RuntimeException | Error ex) {
        finishSubmission(send, false, ex);
        return;
      }

      finishSubmission(send, accepted, null);
    } catch (RuntimeException | Error ex) {
      transportFailed(expectedGeneration, ex);
    }
  }

  /**
   * Reconciles a send call's result with a callback that may already have fired. A refused send
   * frees the in-flight slot and sets rejected, unless a writable callback arrived during the
   * call, in which case pumping resumes at once. An accepted send waits for its callback, or
   * completes now if the callback already came.
   */
  private void finishSubmission(InFlight send, boolean accepted, Throwable failure) {
    boolean completeNow = false;
    boolean releaseNow = false;
    boolean resumeAfterRejection = false;
    boolean detached;
    synchronized (transportLock) {
      send.submitting = false;
      send.accepted = accepted;
      detached = send.detached;
      boolean currentGeneration = send.generation == generation && inFlight == send && !detached;

      if (!accepted) {
        send.state = SendState.REJECTED;
        // Example: send returns false after writable fired during the call, so
        // writableWhileSubmitting is true, rejected stays false and finishPump reruns with
        // allowPending true.
        resumeAfterRejection = failure == null && currentGeneration && writableWhileSubmitting;
        if (currentGeneration) {
          writableWhileSubmitting = false;
        }
        if (inFlight == send) {
          inFlight = null;
        }
        if (failure == null && currentGeneration && !resumeAfterRejection) {
          rejected = true;
        }
        releaseNow = true;
      } else {
        if (currentGeneration) {
          writableWhileSubmitting = false;
        }
        send.state = SendState.ACCEPTED;
        completeNow = send.callbackSeen;
      }
    }

    if (releaseNow) {
      // A detached send gives up ownership; a current refused send only ends the Channel pin,
      // passing false where finishSendOwnership passes true.
      if (detached) {
        finishSendOwnership(send);
      } else if (send.channel instanceof Channel) {
        ((Channel)send.channel).finishPinnedSendBuffer(send.queue, send.buffer, false);
      }
      finishPump(send.generation, resumeAfterRejection);
    }

    if (failure != null) {
      transportFailed(send.generation, failure);
    } else if (completeNow) {
      processCompletion(send, send.completion);
    }
  }

  /**
   * Only the first callback counts, and callbacks for refused or finished sends are ignored. The
   * result is stored; while send has not returned, or the send was not accepted, finishSubmission
   * is left to act on it, otherwise it is processed here.
   */
  private void providerCompleted(InFlight send, Throwable failure) {
    synchronized (transportLock) {
      if (send.callbackSeen || send.state == SendState.TERMINAL || send.state == SendState.REJECTED) {
        return;
      }

      send.callbackSeen = true;
      send.completion = failure;
      if (send.submitting) {
        return;
      }

      if (!send.accepted) {
        return;
      }
    }

    processCompletion(send, failure);
  }

  /**
   * The TERMINAL state lets this run once per send. Ownership is returned first; a failure fails
   * the transport if the send is still current, and a success completes the scheduled channel,
   * closes it if the buffer asked for that, clears the in-flight slot and continues the pump.
   */
  private void processCompletion(InFlight send, Throwable failure) {
    boolean currentGeneration;
    synchronized (transportLock) {
      if (send.state == SendState.TERMINAL) {
        return;
      }

      send.state = SendState.TERMINAL;
      currentGeneration = send.generation == generation && inFlight == send && !send.detached;
    }

    // Checked before finishSendOwnership, which may release the buffer.
    boolean controlHello = failure == null && currentGeneration && isControlHelloBuffer(send.channel, send.buffer);
    finishSendOwnership(send);
    if (failure != null) {
      if (currentGeneration) {
        transportFailed(send.generation, failure);
      }
      return;
    }

    if (!currentGeneration) {
      return;
    }

    // Checked again under activationLock so channel completion does not overlap a teardown that
    // began after the first check.
    synchronized (activationLock) {
      synchronized (transportLock) {
        currentGeneration = send.generation == generation && inFlight == send && !send.detached && !closing;
      }

      if (!currentGeneration) {
        return;
      }

      if (send.closeChannelAfterMe && send.channel.isActive()) {
        send.channel.close();
      }

      completeScheduledChannel(send.channel, true);
      synchronized (transportLock) {
        if (inFlight == send) {
          inFlight = null;
        }
      }
    }

    if (controlHello) {
      // Reported with the handshake generation recorded by leaveConnecting.
      controlHelloSent(controlHandshakeGeneration);
    }

    finishPump(send.generation, true);
  }

  /**
   * The compare-and-set lets only the first caller act, whether send completion, refusal of a
   * detached send or teardown gets there first. A Channel finishes its pinned buffer with true;
   * any other channel's queue loses the buffer and it is released.
   */
  private void finishSendOwnership(InFlight send) {
    if (send.ownershipFinished.compareAndSet(false, true)) {
      if (send.channel instanceof Channel) {
        ((Channel)send.channel).finishPinnedSendBuffer(send.queue, send.buffer, true);
      } else {
        synchronized (send.queue) {
          send.queue.remove(send.buffer);
          send.buffer.release();
        }
      }
    }
  }

  /**
   * Ends a pump step of its generation. It reruns only if work was requested meanwhile and either
   * allowPending is true or the connector is active, so a deferred application buffer does not
   * spin the pump while connecting; otherwise it tries to start a requested graceful close.
   */
  private void finishPump(long expectedGeneration, boolean allowPending) {
    boolean rerun;
    synchronized (transportLock) {
      if (generation != expectedGeneration) {
        return;
      }

      pumpRunning = false;
      rerun = pumpRequested && (allowPending || isActive());
      pumpRequested = false;
    }

    if (rerun) {
      schedulePump();
    } else {
      startGracefulCloseIfIdle(expectedGeneration);
    }
  }

  /**
   * Handles one frame against the single outstanding credit. Frames without a credit, for a stale
   * generation or while closing are released unread. A frame is charged to the zero-copy budget,
   * else copied and charged to the copy budget, else the transport fails; it is then queued and,
   * if no thread is draining, routed to channel dispatchers here.
   */
  private void receive(IMessageConnection source, long callbackGeneration, ByteBuffer data, Runnable releaseAction) {
    boolean discard;
    ReceiveAccounting accounting;
    synchronized (transportLock) {
      discard = !isCurrent(source, callbackGeneration) || closing || !receiveCredit;
      if (!discard) {
        receiveCredit = false;
      }

      accounting = receiveAccounting;
    }

    if (discard) {
      runRelease(releaseAction);
      return;
    }

    int bytes = data.remaining();
    boolean copy = false;
    boolean reserved = false;
    // Well-formed hello frames are charged to neither budget.
    if (!isControlHello(data)) {
      // Example with the default budgets: 1,000,000 zero-copy bytes held and a 100,000-byte frame
      // give 100,000 > 48,576, so the frame is copied and charged to the 4 MiB copy budget
      // instead.
      if (accounting.reserveZeroCopy(bytes)) {
        reserved = true;
      } else if (accounting.reserveCopy(bytes)) {
        copy = true;
        reserved = true;
      } else {
        IllegalStateException failure = accounting.createExhaustionFailure(bytes);
        try {
          runRelease(releaseAction);
        } catch (RuntimeException | Error releaseFailure) {
          failure.addSuppressed(releaseFailure);
        }

        transportFailed(callbackGeneration, failure);
        return;
      }
    }

    final IBuffer buffer;
    if (copy) {
      ByteBuffer owned;
      try {
        owned = ByteBuffer.allocate(bytes);
        // The copy comes from a duplicate so the transport buffer's position is unchanged, and the
        // transport buffer is released at once because only the copy is kept.
        owned.put(data.duplicate()).flip();
        runRelease(releaseAction);
      } catch (RuntimeException | Error ex) {
        accounting.releaseCopy(bytes);
        transportFailed(callbackGeneration, ex);
        return;
      }

      try {
        // The copy's bytes return to the budget when the wrapped buffer is released, at most once.
        buffer = Net4jUtil.wrapBuffer(owned, once(() -> accounting.releaseCopy(bytes)));
      } catch (RuntimeException | Error ex) {
        transportFailed(callbackGeneration, ex);
        return;
      }
    } else {
      boolean releaseReservation = reserved;
      // Zero-copy frames keep the transport buffer; the transport release and the budget return
      // happen together, once, when the wrapped buffer is released. A hello frame has no
      // reservation to return.
      Runnable release = once(
          () -> {
            try {
              runRelease(releaseAction);
            } finally {
              if (releaseReservation) {
                accounting.releaseZeroCopy(bytes);
              }
            }
          });

      try {
        buffer = Net4jUtil.wrapBuffer(data, release);
      } catch (RuntimeException | Error ex) {
        transportFailed(callbackGeneration, ex);
        return;
      }
    }

    boolean accepted;
    boolean scheduleDispatch;
    synchronized (transportLock) {
      // A teardown during wrapping makes the frame stale; releasing it runs the release actions
      // above.
      if (isCurrent(source, callbackGeneration) && !closing) {
        accepted = true;
        receiveQueue.addLast(buffer);
        scheduleDispatch = !receiveDispatchScheduled;
        if (scheduleDispatch) {
          receiveDispatchScheduled = true;
        }
      } else {
        accepted = false;
        scheduleDispatch = false;
      }
    }

    if (!accepted) {
      buffer.release();
      return;
    }

    // Only the thread that set receiveDispatchScheduled drains the queue. Started dispatchers
    // request the next credit before handling each frame, so no request is made here; otherwise a
    // request is posted to the executor.
    List<ChannelReceiveQueue> dispatchers = scheduleDispatch ? dispatchReceivedBuffers(callbackGeneration)
        : new ArrayList<ChannelReceiveQueue>();
    if (!dispatchers.isEmpty()) {
      for (ChannelReceiveQueue dispatcher : dispatchers) {
        dispatcher.start();
      }
      return;
    }

    scheduleReceiveRequest(source, callbackGeneration);
  }

  /**
   * Drains receiveQueue into per-channel dispatchers and returns those the caller must start.
   * Draining stops when the queue is empty, the generation changed or closing began, a control
   * frame meets a pending barrier, or right after a registration or deregistration frame set a new
   * barrier.
   */
  private List<ChannelReceiveQueue> dispatchReceivedBuffers(long callbackGeneration) {
    List<ChannelReceiveQueue> dispatchers = new ArrayList<ChannelReceiveQueue>();
    while (true) {
      IBuffer buffer;
      synchronized (transportLock) {
        if (generation != callbackGeneration || closing) {
          if (generation == callbackGeneration) {
            receiveDispatchScheduled = false;
          }
          return dispatchers;
        }

        buffer = receiveQueue.pollFirst();
        if (buffer == null) {
          receiveDispatchScheduled = false;
          return dispatchers;
        }
      }

      boolean rejectedByChannel = false;
      long controlSequence = 0;
      short channelID = buffer.getChannelID();
      // Only control frames are parsed, to learn whether they register or deregister a channel.
      ControlMessage controlMessage = channelID == ControlChannel.CONTROL_CHANNEL_ID ? readControlMessage(buffer) : null;
      boolean lifecycleControl = controlMessage != null && controlMessage.isLifecycleOperation();
      boolean held = false;
      boolean discarded = false;
      synchronized (transportLock) {
        if (generation == callbackGeneration && !closing && receiveControlBarrierSequence != 0) {
          // While a control barrier is pending, further control frames wait behind it.
          if (channelID == ControlChannel.CONTROL_CHANNEL_ID) {
            // The frame returns to the head, keeping its order, and draining stops until the
            // barrier is lifted.
            receiveQueue.addFirst(buffer);
            receiveDispatchScheduled = false;
            return dispatchers;
          }

          // Frames for a channel being registered wait in pendingReceiveQueue, frames for one
          // being deregistered are dropped, and other channels keep flowing.
          if (channelID == receiveControlBarrierChannelID) {
            if (receiveControlBarrierOpcode == ControlChannel.OPCODE_REGISTRATION) {
              pendingReceiveQueue.addLast(buffer);
              held = true;
            } else if (receiveControlBarrierOpcode == ControlChannel.OPCODE_DEREGISTRATION) {
              discarded = true;
            }
          }
        }
      }

      if (held) {
        continue;
      }

      if (discarded) {
        releaseReceivedBuffer(buffer);
        continue;
      }

      InternalChannel channel;
      boolean stale;
      try {
        synchronized (activationLock) {
          // Lookup under activationLock keeps it from interleaving with activation or teardown; a
          // non-control ID must still resolve to the same channel under transportLock.
          boolean active = isReceiveGenerationActive(callbackGeneration);
          channel = active
              ? channelID == ControlChannel.CONTROL_CHANNEL_ID ? getInternalControlChannel() : getChannel(channelID)
              : null;

          synchronized (transportLock) {
            stale = !active || channel == null || !channel.isActive() || generation != callbackGeneration || closing
                || channelID != ControlChannel.CONTROL_CHANNEL_ID && getChannel(channelID) != channel;
            if (!stale) {
              // One dispatcher per channel, created on its first frame and bound to this
              // generation.
              ChannelReceiveQueue dispatch = channelReceiveQueues.computeIfAbsent(channel,
                  key -> new ChannelReceiveQueue(key, callbackGeneration));
              // The lifecycle frame gets the next sequence and becomes the barrier; its dispatcher
              // lifts the barrier after handling it unless the channel change already did.
              if (lifecycleControl) {
                controlSequence = ++nextReceiveControlSequence;
                receiveControlBarrierSequence = controlSequence;
                receiveControlBarrierChannelID = controlMessage.channelID;
                receiveControlBarrierOpcode = controlMessage.opcode;
                receiveDispatchScheduled = false;
              }

              int enqueueResult = dispatch.enqueue(buffer, controlSequence);
              if (enqueueResult == RECEIVE_ENQUEUE_START) {
                dispatchers.add(dispatch);
              } else if (enqueueResult == RECEIVE_ENQUEUE_REJECTED) {
                rejectedByChannel = true;
              }
            }
          }
        }
      } catch (RuntimeException | Error ex) {
        releaseReceivedBuffer(buffer);
        transportFailed(callbackGeneration, ex);
        return dispatchers;
      }

      // Frames for an unknown, inactive or stale channel are released and skipped.
      if (stale) {
        buffer.release();
        continue;
      }

      if (rejectedByChannel) {
        releaseReceivedBuffer(buffer);
        continue;
      }

      // Stops after enqueuing a barrier frame; receiveDispatchScheduled was already cleared, and
      // later frames stay queued until resumeReceiveDispatch.
      if (controlSequence != 0) {
        return dispatchers;
      }
    }
  }

  /**
   * A removed channel loses its dispatcher, whose queued frames are released. If the pending
   * barrier names this channel and the change matches its opcode, registration for an addition and
   * deregistration for a removal, dispatch resumes with the channel treated as available only for
   * an addition.
   */
  private void receiveChannelChanged(IChannel channel, boolean added) {
    if (channel instanceof InternalChannel) {
      ChannelReceiveQueue dispatcher;
      synchronized (activationLock) {
        synchronized (transportLock) {
          dispatcher = added ? null : channelReceiveQueues.remove(channel);
        }
      }

      if (dispatcher != null) {
        dispatcher.close();
      }
    }

    long expectedGeneration;
    long expectedSequence;
    synchronized (transportLock) {
      expectedGeneration = generation;
      expectedSequence = receiveControlBarrierSequence;
      if (expectedSequence == 0 || receiveControlBarrierChannelID != channel.getID()
          || added && receiveControlBarrierOpcode != ControlChannel.OPCODE_REGISTRATION
          || !added && receiveControlBarrierOpcode != ControlChannel.OPCODE_DEREGISTRATION) {
        return;
      }
    }

    resumeReceiveDispatch(expectedGeneration, expectedSequence, added);
  }

  /**
   * Lifts the barrier with the given sequence if it is still current. When the channel is
   * available, held frames go back to the head of receiveQueue in order; otherwise they are
   * released. Draining restarts if no thread owns it. Example: held a, b, c and queued d become
   * queue a, b, c, d.
   */
  private void resumeReceiveDispatch(long callbackGeneration, long completedControlSequence, boolean channelAvailable) {
    boolean scheduleDispatch = false;
    List<IBuffer> buffers = new ArrayList<IBuffer>();
    synchronized (transportLock) {
      if (generation != callbackGeneration || closing
          || receiveControlBarrierSequence != completedControlSequence) {
        return;
      }

      receiveControlBarrierSequence = 0L;
      receiveControlBarrierChannelID = Short.MIN_VALUE;
      receiveControlBarrierOpcode = NO_RECEIVE_CONTROL_BARRIER_OPCODE;
      if (channelAvailable) {
        while (!pendingReceiveQueue.isEmpty()) {
          receiveQueue.addFirst(pendingReceiveQueue.removeLast());
        }
      } else {
        while (!pendingReceiveQueue.isEmpty()) {
          buffers.add(pendingReceiveQueue.removeFirst());
        }
      }

      if (!receiveDispatchScheduled && !receiveQueue.isEmpty()) {
        receiveDispatchScheduled = true;
        scheduleDispatch = true;
      }
    }

    for (IBuffer buffer : buffers) {
      releaseReceivedBuffer(buffer);
    }

    if (scheduleDispatch) {
      List<ChannelReceiveQueue> dispatchers = dispatchReceivedBuffers(callbackGeneration);
      for (ChannelReceiveQueue dispatcher : dispatchers) {
        dispatcher.start();
      }
    }
  }

  private boolean isReceiveGenerationActive(long callbackGeneration) {
    synchronized (transportLock) {
      return generation == callbackGeneration && !closing;
    }
  }

  /**
   * Caller holds transportLock. Empties both receive queues and the dispatcher map and clears the
   * barrier; the returned snapshot goes to releaseReceiveState outside the lock.
   */
  private ReceiveState detachReceiveQueuesLocked() {
    List<IBuffer> buffers = new ArrayList<IBuffer>(receiveQueue);
    buffers.addAll(pendingReceiveQueue);
    receiveQueue.clear();
    pendingReceiveQueue.clear();
    receiveControlBarrierSequence = 0L;
    receiveControlBarrierChannelID = Short.MIN_VALUE;
    receiveControlBarrierOpcode = NO_RECEIVE_CONTROL_BARRIER_OPCODE;
    List<ChannelReceiveQueue> dispatchers = new ArrayList<ChannelReceiveQueue>(channelReceiveQueues.values());
    channelReceiveQueues.clear();
    receiveDispatchScheduled = false;
    return new ReceiveState(buffers, dispatchers);
  }

  /**
   * Releases detached frames and closes detached dispatchers, which release their own queued
   * frames.
   */
  private void releaseReceiveState(ReceiveState detached) {
    for (IBuffer buffer : detached.buffers) {
      releaseReceivedBuffer(buffer);
    }

    for (ChannelReceiveQueue dispatcher : detached.dispatchers) {
      dispatcher.close();
    }
  }

  /**
   * Grants the transport one credit; while one is outstanding further requests do nothing. The
   * flag is set before request because a frame may arrive on another thread before request
   * returns.
   */
  private void requestReceive(IMessageConnection source, long callbackGeneration) {
    synchronized (transportLock) {
      if (!isCurrent(source, callbackGeneration) || closing || !ready || receiveCredit) {
        return;
      }

      receiveCredit = true;
    }

    try {
      source.request(1);
    } catch (RuntimeException | Error ex) {
      synchronized (transportLock) {
        if (isCurrent(source, callbackGeneration)) {
          receiveCredit = false;
        }
      }

      transportFailed(callbackGeneration, ex);
    }
  }

  /**
   * Used by dispatchers, which know only the generation; if it changed, no credit is requested.
   */
  private void requestReceiveForGeneration(long callbackGeneration) {
    IMessageConnection source;
    synchronized (transportLock) {
      source = generation == callbackGeneration ? connection : null;
    }

    if (source != null) {
      requestReceive(source, callbackGeneration);
    }
  }

  /**
   * Posts requestReceive to the receive executor, with at most one such task pending.
   */
  private void scheduleReceiveRequest(IMessageConnection source, long callbackGeneration) {
    synchronized (transportLock) {
      if (!isCurrent(source, callbackGeneration) || closing || !ready || receiveRequestScheduled
          || receiveCredit) {
        return;
      }

      receiveRequestScheduled = true;
    }

    try {
      ConcurrencyUtil.execute(getConfig().getReceiveExecutor(), () -> {
        synchronized (transportLock) {
          if (isCurrent(source, callbackGeneration)) {
            receiveRequestScheduled = false;
          }
        }

        requestReceive(source, callbackGeneration);
      });
    } catch (RuntimeException | Error ex) {
      synchronized (transportLock) {
        if (isCurrent(source, callbackGeneration)) {
          receiveRequestScheduled = false;
        }
      }

      transportFailed(callbackGeneration, ex);
    }
  }

  /**
   * Starts the transport's graceful close once requested and idle: ready, active, no pump running,
   * no send in flight and an empty scheduler. gracefulCloseStarted is set first, so the close
   * starts at most once per generation and the pump stops.
   */
  private void startGracefulCloseIfIdle(long expectedGeneration) {
    IMessageConnection current;
    synchronized (activationLock) {
      synchronized (transportLock) {
        if (generation != expectedGeneration || !gracefulCloseRequested || gracefulCloseStarted || closing
            || !ready || !isActive() || pumpRunning || inFlight != null || !getScheduler().isEmpty()) {
          return;
        }

        gracefulCloseStarted = true;
        current = connection;
      }
    }

    if (current != null) {
      try {
        current.closeGracefully();
      } catch (RuntimeException | Error ex) {
        transportFailed(expectedGeneration, ex);
      }
    }
  }

  /**
   * Acts once per generation, guarded by closing. Receive state is released and the latch
   * signalled in both cases below. During activation it records a NegotiationException if
   * negotiating, logs and cancels the activation; afterwards it marks the connection closing,
   * aborts it and schedules a deactivation unless doBeforeDeactivate owns it.
   */
  private void transportFailed(long expectedGeneration, Throwable failure) {
    boolean activationPending;
    IMessageConnection current;
    ReceiveState detached;
    synchronized (transportLock) {
      if (generation != expectedGeneration || closing) {
        return;
      }

      activationPending = LifecycleUtil.getLifecycleState(this) == LifecycleState.ACTIVATING;
      if (!isActive() && !activationPending) {
        return;
      }

      if (activationPending) {
        current = null;
      } else {
        closing = true;
        ready = false;
        receiveCredit = false;
        current = connection;
        abortIssued = current != null;
      }

      detached = detachReceiveQueuesLocked();
      signalTransportTermination(expectedGeneration);
    }

    releaseReceiveState(detached);

    if (activationPending) {
      if (failure instanceof NegotiationException && isNegotiating()) {
        setNegotiationException((NegotiationException)failure);
      }

      if (failure != null) {
        OM.LOG.error("Message connection failed during activation", failure);
      }
      terminatePendingActivation(expectedGeneration);
      return;
    }

    if (current != null) {
      try {
        current.abort();
      } catch (RuntimeException | Error abortFailure) {
        // An abort failure is attached to the original failure, or logged when there is none or it
        // is the same object.
        if (failure != null && failure != abortFailure) {
          failure.addSuppressed(abortFailure);
        } else {
          OM.LOG.error("Message connection abort failed", abortFailure);
        }
      }
    }

    if (failure != null) {
      OM.LOG.error("Message connection failed", failure);
    }

    if (!ownsLifecycleDeactivation(expectedGeneration)) {
      scheduleDeactivation(expectedGeneration);
    }
  }

  /**
   * Handles the transport's own close of an active connection: it is marked closing with no later
   * abort, receive state is released, the latch signalled, and a deactivation scheduled unless
   * doBeforeDeactivate is already waiting for exactly this.
   */
  private void transportClosed(long expectedGeneration, Throwable cause) {
    ReceiveState detached;
    synchronized (transportLock) {
      if (generation != expectedGeneration || closing || !isActive()) {
        return;
      }

      closing = true;
      ready = false;
      receiveCredit = false;
      abortIssued = true;
      detached = detachReceiveQueuesLocked();
      signalTransportTermination(expectedGeneration);
    }

    releaseReceiveState(detached);
    if (cause != null) {
      OM.LOG.error("Message connection closed", cause);
    }

    if (!ownsLifecycleDeactivation(expectedGeneration)) {
      scheduleDeactivation(expectedGeneration);
    }
  }

  private void signalTransportTermination(long expectedGeneration) {
    // Caller holds transportLock; a latch of another generation is left untouched.
    if (transportTerminationGeneration == expectedGeneration && transportTermination != null) {
      transportTermination.countDown();
    }
  }

  private boolean ownsLifecycleDeactivation(long expectedGeneration) {
    synchronized (transportLock) {
      return generation == expectedGeneration && deactivationOwnsTermination;
    }
  }

  /**
   * Deactivates on the receive executor. deactivationClaim lets one such task run at a time and
   * makes doBeforeActivate refuse a new activation until it ends; the task does nothing if the
   * generation moved on or the lifecycle is not ACTIVE.
   */
  private void scheduleDeactivation(long expectedGeneration) {
    ExecutorService executor = getConfig().getReceiveExecutor();
    ConcurrencyUtil.execute(executor,
        () -> {
          synchronized (activationLock) {
            if (!isCurrentGeneration(expectedGeneration) || deactivationClaim != 0
                || LifecycleUtil.getLifecycleState(this) != LifecycleState.ACTIVE) {
              return;
            }

            deactivationClaim = expectedGeneration;
          }

          try {
            deactivate();
          } finally {
            synchronized (activationLock) {
              if (deactivationClaim == expectedGeneration) {
                deactivationClaim = 0;
              }
            }
          }
        });
  }

  private boolean isCurrentGeneration(long expectedGeneration) {
    synchronized (transportLock) {
      return generation == expectedGeneration;
    }
  }

  private boolean isCurrent(IMessageConnection source, long callbackGeneration) {
    // Caller holds transportLock; both the connection instance and the generation must match.
    return source == connection && callbackGeneration == generation;
  }

  /**
   * Runs once the transport is ready and start has returned: leaves the connecting state, restores
   * sending interest, grants the first receive credit and schedules a pump. The second check stops
   * here if the activation was cancelled during leaveConnecting.
   */
  private void connectionReady(IMessageConnection source, long callbackGeneration) {
    synchronized (activationLock) {
      synchronized (transportLock) {
        if (!isCurrent(source, callbackGeneration) || closing || !activationComplete || !ready) {
          return;
        }
      }
    }

    leaveConnecting();

    synchronized (transportLock) {
      if (!isCurrent(source, callbackGeneration) || closing || activationOutcome == ACTIVATION_FAILED) {
        return;
      }
    }

    restoreSendingInterest(false);
    requestReceive(source, callbackGeneration);
    schedulePump(callbackGeneration);
  }

  /**
   * Moves to CONNECTED only for the current, ready, non-closing connection. During activation it
   * also claims ACTIVATION_SUCCEEDED, and only from pending, so it cannot succeed after a cancel
   * failed the activation. A cancel that arrived after the claim is carried out here once the
   * lifecycle is ACTIVE.
   */
  private boolean completeConnection(IMessageConnection source, long callbackGeneration) {
    boolean connected = setStateIf(ConnectorState.CONNECTED, () -> {
      synchronized (activationLock) {
        synchronized (transportLock) {
          if (!isCurrent(source, callbackGeneration) || closing || !ready || activationOutcome == ACTIVATION_FAILED) {
            return false;
          }
        }

        if (LifecycleUtil.getLifecycleState(this) == LifecycleState.ACTIVATING) {
          if (activationOutcome != ACTIVATION_PENDING) {
            return false;
          }

          activationOutcome = ACTIVATION_SUCCEEDED;
        }

        return true;
      }
    });

    if (!connected) {
      return false;
    }

    boolean terminate;
    synchronized (activationLock) {
      terminate = terminationPending && activationOutcome == ACTIVATION_SUCCEEDED
          && LifecycleUtil.getLifecycleState(this) == LifecycleState.ACTIVE;
      if (terminate) {
        terminationPending = false;
      }
    }

    if (terminate) {
      deactivate();
    }

    schedulePump(callbackGeneration);
    return true;
  }

  /**
   * Cancels an activation of the given generation while it is still ACTIVATING. If success was
   * claimed it only stops the connection and leaves the deactivation to completeConnection; if
   * pending it marks the attempt failed, runs doDeactivate, reports a failed deferred activation
   * and calls onActivationFailed. An already failed attempt is left alone.
   */
  private void terminatePendingActivation(long expectedGeneration) {
    boolean terminate = false;
    ReceiveState detached = null;
    synchronized (activationLock) {
      synchronized (transportLock) {
        if (generation != expectedGeneration || LifecycleUtil.getLifecycleState(this) != LifecycleState.ACTIVATING) {
          return;
        }

        if (activationOutcome == ACTIVATION_SUCCEEDED) {
          closing = true;
          ready = false;
          receiveCredit = false;
          terminationPending = true;
          detached = detachReceiveQueuesLocked();
        } else if (activationOutcome == ACTIVATION_PENDING) {
          activationOutcome = ACTIVATION_FAILED;
          closing = true;
          ready = false;
          receiveCredit = false;
          receiveRequestScheduled = false;
          terminate = true;
          detached = detachReceiveQueuesLocked();
        }
      }
    }

    if (detached != null) {
      releaseReceiveState(detached);
    }

    if (terminate) {
      try {
        doDeactivate();
      } catch (Exception ex) {
        OM.LOG.error(ex);
      } finally {
        deferredActivate(false);
        onActivationFailed();
      }
    }
  }

  private boolean isCurrentConnection(IMessageConnection source, long callbackGeneration) {
    synchronized (transportLock) {
      return isCurrent(source, callbackGeneration) && !closing;
    }
  }

  private static long getDefaultGracefulCloseTimeout() {
    // The property value is in milliseconds; 2000 when unset.
    long timeout = Long.getLong("org.eclipse.net4j.MessageConnector.gracefulCloseTimeout", 2000L);
    if (timeout < 0) {
      throw new IllegalArgumentException("The default graceful-close timeout must not be negative");
    }

    return timeout;
  }

  private static boolean isControlHello(ByteBuffer data) {
    return ControlChannel.isWellFormedHelloFrame(data.duplicate());
  }

  /**
   * Reads the opcode and, for registration or deregistration, the channel ID from a duplicate,
   * leaving the buffer's position unchanged. A frame too short to read yields opcode zero and
   * Short.MIN_VALUE.
   */
  private static ControlMessage readControlMessage(IBuffer buffer) {
    ByteBuffer byteBuffer = buffer.getByteBuffer().duplicate();
    try {
      short channelID = Short.MIN_VALUE;
      byte opcode = byteBuffer.get();
      if (opcode == ControlChannel.OPCODE_REGISTRATION || opcode == ControlChannel.OPCODE_DEREGISTRATION) {
        channelID = byteBuffer.getShort();
      }

      return new ControlMessage(opcode, channelID);
    } catch (RuntimeException ex) {
      return new ControlMessage((byte)0, Short.MIN_VALUE);
    }
  }

  /**
   * Release failures of dropped frames are logged instead of thrown, so one buffer cannot stop the
   * release of the rest.
   */
  private static void releaseReceivedBuffer(IBuffer buffer) {
    try {
      buffer.release();
    } catch (RuntimeException | Error ex) {
      OM.LOG.error("Failed to release a queued receive buffer", ex);
    }
  }

  private static void runRelease(Runnable releaseAction) {
    // A null release action means the transport needs no release.
    if (releaseAction != null) {
      releaseAction.run();
    }
  }

  /**
   * Only the first run of the returned action has an effect, even across threads.
   */
  private static Runnable once(final Runnable action) {
    final AtomicBoolean released = new AtomicBoolean();
    return () -> {
      if (released.compareAndSet(false, true)) {
        action.run();
      }
    };
  }

  /**
   * SELECTED when peeked from the queue, SUBMITTING during send, then REJECTED or ACCEPTED, and
   * TERMINAL once its completion was processed.
   */
  private enum SendState {
    SELECTED, SUBMITTING, REJECTED, ACCEPTED, TERMINAL
  }

  /**
   * Message-oriented transport used by this connector.
   */
  public interface IMessageConnection {
    /**
     * Called once per activation with a listener bound to that generation; the connector accepts
     * ready and closed callbacks before start returns.
     */
    void start(Listener listener);

    /**
     * false means the buffer was not taken, and the connector waits for writable before sending
     * again; the callback may fire before send returns.
     */
    boolean send(IBuffer buffer, SendCallback callback);

    /**
     * The connector requests one credit at a time and expects one received frame per credit.
     */
    void request(long credits);

    /**
     * closeGracefully asks for an orderly close once sending is idle; abort ends the connection at
     * once.
     */
    void closeGracefully();

    void abort();

    interface Listener {
      void ready();

      /**
       * The release action, if not null, runs when the wrapped buffer is released, or right away
       * when the frame is copied or discarded.
       */
      void received(ByteBuffer data, Runnable releaseAction);

      /**
       * Lets the connector send again after send returned false.
       */
      void writable();

      void closed(Throwable cause);
    }

    interface SendCallback {
      void completed();

      void failed(Throwable failure);
    }
  }

  /**
   * Binds transport callbacks to one connection instance and generation; each callback checks both
   * first, so callbacks from a replaced transport have no effect.
   */
  private final class ConnectionListener implements IMessageConnection.Listener {
    private final IMessageConnection source;

    private final long callbackGeneration;

    public ConnectionListener(IMessageConnection source, long callbackGeneration) {
      this.source = source;
      this.callbackGeneration = callbackGeneration;
    }

    @Override
    public void ready() {
      // During start only the flag is set; doActivate acts on it after start returns.
      synchronized (transportLock) {
        if (!isCurrent(source, callbackGeneration) || closing) {
          return;
        }

        ready = true;
        if (!activationComplete) {
          return;
        }
      }

      connectionReady(source, callbackGeneration);
    }

    @Override
    public void received(ByteBuffer data, Runnable releaseAction) {
      MessageConnector.this.receive(source, callbackGeneration, data, releaseAction);
    }

    /**
     * If a send call is still running, the signal is kept for finishSubmission and a rerun
     * requested; otherwise the refusal is cleared and a pump scheduled.
     */
    @Override
    public void writable() {
      boolean submissionPending;
      synchronized (transportLock) {
        if (!isCurrent(source, callbackGeneration) || closing) {
          return;
        }

        submissionPending = inFlight != null && inFlight.state == SendState.SUBMITTING;
        if (submissionPending) {
          writableWhileSubmitting = true;
          pumpRequested = true;
        } else {
          rejected = false;
        }
      }

      if (!submissionPending) {
        schedulePump();
      }
    }

    /**
     * A close before start returns fails the activation, which doActivate rethrows; a close while
     * still ACTIVATING cancels the activation; a later close goes to transportClosed. If the
     * connector was still connecting, a pending control handshake is failed too.
     */
    @Override
    public void closed(Throwable cause) {
      ReceiveState detached = null;
      boolean handshakePending;
      boolean activationIncomplete;
      boolean terminateActivation;
      synchronized (transportLock) {
        if (!isCurrent(source, callbackGeneration)) {
          return;
        }

        handshakePending = !closing && isConnecting();
        if (!activationComplete) {
          activationFailure = cause == null ? new ConnectorException("Message connection closed during activation") : cause;
          activationOutcome = ACTIVATION_FAILED;
          closing = true;
          ready = false;
          receiveCredit = false;
          activationIncomplete = true;
          terminateActivation = false;
          detached = detachReceiveQueuesLocked();
          signalTransportTermination(callbackGeneration);
        } else {
          activationIncomplete = false;
          // The transport is already closed, so no abort follows.
          abortIssued = true;
          terminateActivation = LifecycleUtil.getLifecycleState(MessageConnector.this) == LifecycleState.ACTIVATING;
        }
      }

      if (handshakePending) {
        failControlHandshakeIfPending(cause);
      }

      if (activationIncomplete) {
        releaseReceiveState(detached);
        return;
      }

      if (terminateActivation) {
        terminatePendingActivation(callbackGeneration);
        return;
      }

      transportClosed(callbackGeneration, cause);
    }
  }

  /**
   * A failure without a cause is reported as a ConnectorException, so a failed send is never taken
   * for a completed one.
   */
  private final class SendCallback implements IMessageConnection.SendCallback {
    private final InFlight send;

    public SendCallback(InFlight send) {
      this.send = send;
    }

    @Override
    public void completed() {
      providerCompleted(send, null);
    }

    @Override
    public void failed(Throwable failure) {
      providerCompleted(send, failure == null ? new ConnectorException("Message send failed") : failure);
    }
  }

  /**
   * One buffer handed to the transport; the non-final fields are read and written under
   * transportLock.
   */
  private static final class InFlight {
    private final long generation;

    private final InternalChannel channel;

    private final Queue<IBuffer> queue;

    private final IBuffer buffer;

    /**
     * Taken from the buffer's isCCAM flag; a successful send then closes the channel.
     */
    private final boolean closeChannelAfterMe;

    /**
     * Lets buffer ownership be finished only once.
     */
    private final AtomicBoolean ownershipFinished = new AtomicBoolean();

    /**
     * True until send returns; a callback arriving meanwhile is stored, not processed.
     */
    private boolean submitting = true;

    private boolean accepted;

    private boolean callbackSeen;

    /**
     * Set when teardown or a lost selection disowned this send; its completion then only returns
     * buffer ownership.
     */
    private boolean detached;

    private SendState state = SendState.SELECTED;

    /**
     * Result stored by the callback, null for success.
     */
    private Throwable completion;

    public InFlight(long generation, InternalChannel channel, Queue<IBuffer> queue, IBuffer buffer,
        boolean closeChannelAfterMe) {
      this.generation = generation;
      this.channel = channel;
      this.queue = queue;
      this.buffer = buffer;
      this.closeChannelAfterMe = closeChannelAfterMe;
    }
  }

  /**
   * Per-generation byte budgets; synchronized because releases run on whichever thread releases a
   * buffer.
   */
  private static final class ReceiveAccounting {
    private final long zeroCopyLimit;

    private final long copyLimit;

    private long zeroCopyBytes;

    private long copyBytes;

    public ReceiveAccounting(long zeroCopyLimit, long copyLimit) {
      this.zeroCopyLimit = zeroCopyLimit;
      this.copyLimit = copyLimit;
    }

    /**
     * Compares against the remaining room rather than adding first, so the sum cannot overflow.
     * Example: limit 1,048,576 with 1,048,000 used admits at most 576 more bytes.
     */
    public synchronized boolean reserveZeroCopy(int bytes) {
      if (bytes > zeroCopyLimit - zeroCopyBytes) {
        return false;
      }

      zeroCopyBytes += bytes;
      return true;
    }

    public synchronized boolean reserveCopy(int bytes) {
      if (bytes > copyLimit - copyBytes) {
        return false;
      }

      copyBytes += bytes;
      return true;
    }

    /**
     * A negative total means a release without a matching reservation and is reported by throwing.
     */
    public synchronized void releaseZeroCopy(int bytes) {
      zeroCopyBytes -= bytes;
      if (zeroCopyBytes < 0) {
        throw new IllegalStateException("Zero-copy receive accounting became negative");
      }
    }

    public synchronized void releaseCopy(int bytes) {
      copyBytes -= bytes;
      if (copyBytes < 0) {
        throw new IllegalStateException("Copied receive accounting became negative");
      }
    }

    public synchronized IllegalStateException createExhaustionFailure(int incomingBytes) {
      return new IllegalStateException("Receive memory budget exceeded: incoming=" + incomingBytes
          + " bytes, zero-copy=" + zeroCopyBytes + "/" + zeroCopyLimit
          + " bytes, copied=" + copyBytes + "/" + copyLimit + " bytes");
    }
  }

  /**
   * Handles one channel's frames in arrival order, one executor task at a time. running is set by
   * enqueue and cleared by the worker when the queue is empty or closed, so at most one worker
   * runs.
   */
  private final class ChannelReceiveQueue {
    private final InternalChannel channel;

    private final long callbackGeneration;

    private final ArrayDeque<ReceivedFrame> buffers = new ArrayDeque<ReceivedFrame>();

    private boolean running;

    private boolean closed;

    public ChannelReceiveQueue(InternalChannel channel, long callbackGeneration) {
      this.channel = channel;
      this.callbackGeneration = callbackGeneration;
    }

    /**
     * Called under transportLock; a START result obliges the caller to call start after leaving
     * the lock.
     */
    public int enqueue(IBuffer buffer, long controlSequence) {
      synchronized (this) {
        if (closed) {
          return RECEIVE_ENQUEUE_REJECTED;
        }

        buffers.addLast(new ReceivedFrame(buffer, controlSequence));
        boolean start = !running;
        running = true;
        return start ? RECEIVE_ENQUEUE_START : RECEIVE_ENQUEUE_QUEUED;
      }
    }

    /**
     * If the executor refuses the task, the queue is closed and the transport failed.
     */
    public void start() {
      synchronized (this) {
        if (closed) {
          running = false;
          return;
        }
      }

      try {
        ConcurrencyUtil.execute(getConfig().getReceiveExecutor(), this::dispatch);
      } catch (RuntimeException | Error ex) {
        close();
        transportFailed(callbackGeneration, ex);
      }
    }

    /**
     * Closing is final; queued frames are released, and a running worker stops at its next step.
     */
    public void close() {
      List<ReceivedFrame> pending;
      synchronized (this) {
        closed = true;
        pending = new ArrayList<ReceivedFrame>(buffers);
        buffers.clear();
      }

      for (ReceivedFrame frame : pending) {
        releaseReceivedBuffer(frame.buffer);
      }
    }

    /**
     * The next receive credit is requested before each frame is handled, so the transport can
     * deliver the next frame meanwhile. Frames for a stale generation or inactive channel are
     * released, and a frame's barrier is completed even if handling fails.
     */
    private void dispatch() {
      while (true) {
        ReceivedFrame frame;
        synchronized (this) {
          if (closed) {
            running = false;
            return;
          }

          frame = buffers.pollFirst();
          if (frame == null) {
            running = false;
            return;
          }
        }

        IBuffer buffer = frame.buffer;
        if (!isReceiveGenerationActive(callbackGeneration) || !channel.isActive()) {
          releaseReceivedBuffer(buffer);
          completeControlDispatch(frame.controlSequence, callbackGeneration);
          continue;
        }

        requestReceiveForGeneration(callbackGeneration);
        try {
          channel.handleBufferFromMultiplexer(buffer);
        } catch (RuntimeException | Error ex) {
          releaseReceivedBuffer(buffer);
          transportFailed(callbackGeneration, ex);
          return;
        } finally {
          completeControlDispatch(frame.controlSequence, callbackGeneration);
        }
      }
    }

    /**
     * Zero means the frame raised no barrier. Passing false releases the held frames if the
     * barrier is still up; a channel addition during handling has already lifted it.
     */
    private void completeControlDispatch(long controlSequence, long callbackGeneration) {
      if (controlSequence != 0) {
        resumeReceiveDispatch(callbackGeneration, controlSequence, false);
      }
    }
  }

  /**
   * A received frame and the barrier sequence it raised, or zero.
   */
  private static final class ReceivedFrame {
    private final IBuffer buffer;

    private final long controlSequence;

    public ReceivedFrame(IBuffer buffer, long controlSequence) {
      this.buffer = buffer;
      this.controlSequence = controlSequence;
    }
  }

  /**
   * Snapshot detached under transportLock and released outside it.
   */
  private static final class ReceiveState {
    private final List<IBuffer> buffers;

    private final List<ChannelReceiveQueue> dispatchers;

    public ReceiveState(List<IBuffer> buffers, List<ChannelReceiveQueue> dispatchers) {
      this.buffers = buffers;
      this.dispatchers = dispatchers;
    }
  }

  /**
   * Parsed prefix of a control frame; channelID is Short.MIN_VALUE for opcodes other than
   * registration and deregistration.
   */
  private static final class ControlMessage {
    private final byte opcode;

    private final short channelID;

    public ControlMessage(byte opcode, short channelID) {
      this.opcode = opcode;
      this.channelID = channelID;
    }

    public boolean isLifecycleOperation() {
      return opcode == ControlChannel.OPCODE_REGISTRATION || opcode == ControlChannel.OPCODE_DEREGISTRATION;
    }
  }
}
