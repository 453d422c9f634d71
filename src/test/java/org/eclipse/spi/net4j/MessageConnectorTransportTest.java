/*
 * Runs one MessageConnector against ScriptedConnection, a transport whose behaviour each test
 * controls: when frames are delivered, whether a send is refused or fails, and when writable()
 * fires. The test thread plays the peer. connect() echoes the connector's own hello back, and
 * deliver() hands frames to the connector's listener, but only after the connector has requested a
 * credit for them. The tests check receive budgets and credits, handling of malformed frames,
 * negotiation bytes that arrive early, retrying refused sends, the graceful close timeout, and
 * failed activations.
 */
package org.eclipse.spi.net4j;

import static org.eclipse.spi.net4j.MessageConnectorTest.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.channel.IChannel;
import org.eclipse.net4j.connector.ConnectorException;
import org.eclipse.net4j.connector.ConnectorState;
import org.eclipse.net4j.util.lifecycle.LifecycleState;
import org.eclipse.spi.net4j.MessageConnector.IMessageConnection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * One connector against a transport that the test scripts: when frames arrive, when a send is refused or
 * fails, when writable() comes.
 */
class MessageConnectorTransportTest {
  /**
   * The frame the connector sends when it opens channel 1, as the refusal test asserts; delivering
   * it registers channel 1 at this connector.
   */
  private static final byte[] REGISTRATION_OF_1 = { 0, 0, 2, 0, 1 };

  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  private final AtomicInteger activationFailures = new AtomicInteger();

  /**
   * Buffers handed to the receive handler; a test releases them only when the budget behaviour
   * needs it.
   */
  private final BlockingQueue<IBuffer> received = new LinkedBlockingQueue<IBuffer>();

  private MessageConnector connector;

  /**
   * Not final, because the timeout test swaps in a fresh connection.
   */
  private ScriptedConnection connection = new ScriptedConnection();

  @AfterEach
  void tearDown() {
    connector.setGracefulCloseTimeout(0);
    connector.deactivate();
    executor.shutdownNow();
  }

  @Test
  void receiveCreditsAndBudgets() throws Exception {
    connect(createConnector(10, 10));
    // The registration frame is released before any data arrives, so it uses up no budget.
    connection.deliverAndAwaitRelease(REGISTRATION_OF_1);

    AtomicBoolean releasedA = new AtomicBoolean();
    ByteBuffer frameA = ByteBuffer.wrap(new byte[] { 0, 1, 'a', 'a', 'a', 'a', 'a', 'a' });
    // Each data frame is 8 bytes with a budget of 10, so A fits the zero-copy budget, while B no
    // longer fits it and is copied.
    connection.deliver(frameA, () -> releasedA.set(true));
    IBuffer bufferA = takeReceived();
    assertSame(frameA, bufferA.getByteBuffer(), "fits the zero-copy budget: handed over as it is");
    assertFalse(releasedA.get());

    AtomicBoolean releasedB = new AtomicBoolean();
    connection.deliver(ByteBuffer.wrap(new byte[] { 0, 1, 'b', 'b', 'b', 'b', 'b', 'b' }), () -> releasedB.set(true));
    IBuffer bufferB = takeReceived();
    assertTrue(releasedB.get(), "copied: the transport's memory is released at once");
    assertEquals('b', bufferB.getByteBuffer().get());

    // Releasing A gives its zero-copy budget back and calls the transport's release callback.
    bufferA.release();
    assertTrue(releasedA.get());
    AtomicBoolean releasedC = new AtomicBoolean();
    ByteBuffer frameC = ByteBuffer.wrap(new byte[] { 0, 1, 'c', 'c', 'c', 'c', 'c', 'c' });
    connection.deliver(frameC, () -> releasedC.set(true));
    assertSame(frameC, takeReceived().getByteBuffer(), "the released zero-copy budget is free again");
    assertFalse(releasedC.get());

    AtomicBoolean releasedD = new AtomicBoolean();
    // C holds the zero-copy budget and the unreleased B holds the copy budget, so D fits neither;
    // the transport fails and D's memory is still released.
    connection.deliver(ByteBuffer.wrap(new byte[] { 0, 1, 'd', 'd', 'd', 'd', 'd', 'd' }), () -> releasedD.set(true));
    assertTransportFailed();
    assertTrue(releasedD.get());
  }

  @Test
  void zeroBudgetsConnectButFailTheFirstDataFrame() throws Exception {
    connect(createConnector(0, 0));
    assertEquals(ConnectorState.CONNECTED, connector.getState());
    // With zero budgets the hello crossing still connects, but the first frame after it fails the
    // transport.
    connection.deliver(ByteBuffer.wrap(REGISTRATION_OF_1), null);
    assertTransportFailed();
  }

  @Test
  void frameShorterThanTheHeaderFailsTheTransport() throws Exception {
    connect(createConnector(1024, 1024));
    // A single byte is shorter than the frame header.
    connection.deliver(ByteBuffer.wrap(new byte[] { 0 }), null);
    assertTransportFailed();
  }

  @Test
  void negotiationBytesBeforeNegotiatingAreKept() throws Exception {
    createConnector(1024, 1024).setNegotiator(MessageConnectorTest.acceptName("alice"));
    connector.activate();
    byte[] hello = connection.takeSent();
    // The peer's negotiation frame arrives before its hello, so the connector must hold those
    // bytes until it starts negotiating.
    connection.deliver(ByteBuffer.wrap(new byte[] { 0, 0, 1, 'a', 'l', 'i', 'c', 'e' }), null);
    connection.deliver(ByteBuffer.wrap(hello), null);
    connector.waitForConnection(5000);
    assertEquals("alice", connector.getUserID());
    // The connector's answer frame ends with the byte 1 that acceptName transmits.
    assertArrayEquals(new byte[] { 0, 0, 1, 1 }, connection.takeSent());
  }

  @Test
  void refusedSendWaitsForWritableAndFailedSendFailsTheTransport() throws Exception {
    connect(createConnector(1024, 1024));
    IChannel channel = connector.openChannel();
    assertArrayEquals(REGISTRATION_OF_1, connection.takeSent());

    // The registration send is counted out, so only data attempts are counted.
    connection.attempts.set(0);
    connection.refusals.set(1);
    send(channel, (byte)'x');
    send(channel, (byte)'y');
    // For 200 ms nothing goes out and only one attempt is made: 'y' waits behind the refused 'x'.
    assertNull(connection.sent.poll(200, TimeUnit.MILLISECONDS));
    assertEquals(1, connection.attempts.get());
    connection.listener.writable();
    // The refused attempt had consumed the frame's position, so a full frame here shows the
    // connector resends it intact.
    assertArrayEquals(new byte[] { 0, 1, 'x' }, connection.takeSent(), "the refused buffer goes out again first");
    assertArrayEquals(new byte[] { 0, 1, 'y' }, connection.takeSent());

    connection.refusals.set(1);
    // writable() now fires inside send() before it returns false, and that signal must not be
    // lost.
    connection.writableWhileRefusing = true;
    send(channel, (byte)'z');
    assertArrayEquals(new byte[] { 0, 1, 'z' }, connection.takeSent(), "writable() during the refused send");

    // Makes the next send report failed() through the callback.
    connection.failure = new IOException("send failed");
    send(channel, (byte)'w');
    assertTransportFailed();
  }

  @Test
  void deactivateWaitsAtMostTheGracefulCloseTimeout() throws Exception {
    connect(createConnector(1024, 1024));
    connector.setGracefulCloseTimeout(300);
    // closeGracefully() never finishes here, so deactivate() waits for the 300 ms timeout and then
    // aborts.
    long elapsed = timeDeactivate();
    assertTrue(elapsed >= 250 && elapsed < 2000, "took " + elapsed + " ms");
    assertTrue(connection.aborted.await(5, TimeUnit.SECONDS));

    // The same connector reconnects over a new connection.
    connection = new ScriptedConnection();
    connector.setConnection(connection);
    connect(connector);
    connector.setGracefulCloseTimeout(0);
    elapsed = timeDeactivate();
    assertTrue(elapsed < 250, "took " + elapsed + " ms");
    assertTrue(connection.aborted.await(5, TimeUnit.SECONDS));
  }

  @Test
  void transportClosedBeforeTheHellosCrossedFailsTheActivation() {
    // No hello is ever delivered, so activation stays pending until the transport reports it is
    // closed.
    createConnector(1024, 1024).activate();
    IOException cause = new IOException("lost");
    connection.listener.closed(cause);
    // The cause passed to closed() is the very cause of the ConnectorException, and
    // onActivationFailed runs once.
    ConnectorException failure = assertThrows(ConnectorException.class, () -> connector.waitForConnection(5000));
    assertSame(cause, failure.getCause());
    assertEquals(LifecycleState.INACTIVE, connector.getLifecycleState());
    assertEquals(1, activationFailures.get());
  }

  @Test
  void deactivateWhileActivatingCancelsTheActivation() throws Exception {
    createConnector(1024, 1024).activate();
    assertEquals(LifecycleState.ACTIVATING, connector.getLifecycleState());
    // Deactivating during ACTIVATING aborts the transport and counts as one activation failure.
    connector.deactivate();
    assertEquals(LifecycleState.INACTIVE, connector.getLifecycleState());
    assertTrue(connection.aborted.await(5, TimeUnit.SECONDS));
    assertEquals(1, activationFailures.get());
  }

  private MessageConnector createConnector(long zeroCopyBudget, long copyBudget) {
    connector = new MessageConnector(zeroCopyBudget, copyBudget) {
      @Override
      protected void onActivationFailed() {
        activationFailures.incrementAndGet();
      }
    };
    connector.setConnection(connection);
    connector.getConfig().setReceiveExecutor(executor);
    connector.setReceiveHandler(received::add);
    return connector;
  }

  /**
   * Activates the connector and echoes its own hello back as the peer's.
   */
  private void connect(MessageConnector messageConnector) throws InterruptedException {
    messageConnector.activate();
    // The connector's own hello, sent back unchanged, serves as the peer's hello.
    connection.deliver(ByteBuffer.wrap(connection.takeSent()), null);
    messageConnector.waitForConnection(5000);
  }

  private void assertTransportFailed() throws InterruptedException {
    // A failed transport shows up as abort(), followed by the connector becoming inactive and
    // disconnected.
    assertTrue(connection.aborted.await(5, TimeUnit.SECONDS));
    await(() -> connector.getLifecycleState() == LifecycleState.INACTIVE);
    assertEquals(ConnectorState.DISCONNECTED, connector.getState());
  }

  private long timeDeactivate() {
    long start = System.nanoTime();
    connector.deactivate();
    return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
  }

  private IBuffer takeReceived() throws InterruptedException {
    IBuffer buffer = received.poll(5, TimeUnit.SECONDS);
    assertNotNull(buffer);
    return buffer;
  }

  private void send(IChannel channel, byte payload) {
    IBuffer buffer = connector.provideBuffer();
    buffer.startPutting(channel.getID()).put(payload);
    channel.sendBuffer(buffer);
  }

  /**
   * Records every frame sent, counts requested credits and send attempts, and lets the test set
   * refusals, failures and the moment abort() happens.
   */
  private static final class ScriptedConnection implements IMessageConnection {
    private final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();

    /**
     * Total of all credits the connector has requested.
     */
    private final AtomicLong requested = new AtomicLong();

    private final AtomicInteger attempts = new AtomicInteger();

    /**
     * Number of send attempts still to refuse.
     */
    private final AtomicInteger refusals = new AtomicInteger();

    private final CountDownLatch aborted = new CountDownLatch(1);

    private volatile Listener listener;

    private volatile boolean writableWhileRefusing;

    private volatile Throwable failure;

    /**
     * Touched only by the test thread, through deliver().
     */
    private long delivered;

    @Override
    public void start(Listener listener) {
      this.listener = listener;
      listener.ready();
    }

    /**
     * Reads the frame, consuming its position as a transport may, then refuses, fails or takes it.
     */
    @Override
    public boolean send(IBuffer buffer, SendCallback callback) {
      attempts.incrementAndGet();
      ByteBuffer frame = buffer.getByteBuffer();
      byte[] bytes = new byte[frame.remaining()];
      frame.get(bytes);
      // Decrements without going below zero, so setting 1 refuses exactly the next attempt.
      if (refusals.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
        if (writableWhileRefusing) {
          listener.writable();
        }

        return false;
      }

      if (failure != null) {
        callback.failed(failure);
      } else {
        sent.add(bytes);
        callback.completed();
      }

      // True both for a taken frame and for one failed through the callback; only a refusal
      // returns false.
      return true;
    }

    @Override
    public void request(long credits) {
      requested.addAndGet(credits);
    }

    /**
     * Never finishes closing.
     */
    @Override
    public void closeGracefully() {
    }

    @Override
    public void abort() {
      aborted.countDown();
    }

    /**
     * Delivers the frame once the connector has asked for it; it never holds more than one credit.
     */
    void deliver(ByteBuffer frame, Runnable release) {
      await(() -> requested.get() > delivered);
      // The connector must never have more than one credit outstanding: requested is exactly one
      // ahead of delivered.
      assertEquals(delivered + 1, requested.get());
      ++delivered;
      listener.received(frame, release);
    }

    void deliverAndAwaitRelease(byte[] frame) {
      AtomicBoolean released = new AtomicBoolean();
      deliver(ByteBuffer.wrap(frame), () -> released.set(true));
      // Waits until the connector has released the frame.
      await(released::get);
    }

    byte[] takeSent() throws InterruptedException {
      byte[] frame = sent.poll(5, TimeUnit.SECONDS);
      assertNotNull(frame);
      return frame;
    }
  }
}
