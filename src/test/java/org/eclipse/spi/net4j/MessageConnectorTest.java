/*
 * Drives a CLIENT and a SERVER MessageConnector against each other over an in-memory connection
 * pair and checks connecting, negotiation, channel traffic and closing. Both connectors hand
 * received buffers to one shared single-thread executor. The receive handlers record each buffer
 * as "channelID:text", and the server echoes it back on the same channel. A listener records the
 * channels that are added and removed at the server. Delivery is asynchronous, so results are
 * polled with await() until they appear or five seconds pass.
 */
package org.eclipse.spi.net4j;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import inmemory.InMemoryMessageConnection;
import org.eclipse.net4j.ILocationAware.Location;
import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.channel.IChannel;
import org.eclipse.net4j.connector.ConnectorException;
import org.eclipse.net4j.connector.ConnectorState;
import org.eclipse.net4j.util.lifecycle.LifecycleState;
import org.eclipse.net4j.util.security.INegotiator;
import org.eclipse.net4j.util.security.NegotiationException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of a CLIENT and a SERVER connector over the in-memory message connection.
 */
class MessageConnectorTest {
  /**
   * One thread runs the receive handlers of both connectors, so the recorded lists grow in the
   * order that thread ran them; tearDown shuts it down.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Counts onActivationFailed calls from either connector.
   */
  private final AtomicInteger activationFailures = new AtomicInteger();

  /**
   * What the server received, as "channelID:text"; the server answers each buffer with its text.
   */
  private final List<String> serverReceived = new CopyOnWriteArrayList<String>();

  /**
   * Copy-on-write lists because the executor thread appends while the test thread reads.
   */
  private final List<String> clientReceived = new CopyOnWriteArrayList<String>();

  private final List<String> serverChannelEvents = new CopyOnWriteArrayList<String>();

  private MessageConnector client;

  private MessageConnector server;

  @AfterEach
  void tearDown() {
    // Every test creates both connectors, so neither is null here; a zero timeout keeps
    // deactivation from waiting on a graceful close.
    for (MessageConnector connector : new MessageConnector[] { client, server }) {
      connector.setGracefulCloseTimeout(0);
      connector.deactivate();
    }

    executor.shutdownNow();
  }

  @Test
  void connectsAndConnectsAgainAfterDeactivation() {
    connect();
    assertConnected(client);
    assertConnected(server);
    IChannel channel = client.openChannel();
    // The first channel the client opens gets ID 1, and it appears at the server only after the
    // registration crosses.
    await(() -> server.getChannel((short)1) != null);

    client.setGracefulCloseTimeout(0);
    client.deactivate();
    assertEquals(LifecycleState.INACTIVE, client.getLifecycleState());
    assertEquals(ConnectorState.DISCONNECTED, client.getState());
    assertFalse(((InternalChannel)channel).isActive());
    // The aborted connection reaches the server as closed(cause), and it deactivates by itself.
    await(() -> server.getLifecycleState() == LifecycleState.INACTIVE);
    assertEquals(ConnectorState.DISCONNECTED, server.getState());
    assertTrue(serverChannelEvents.contains("removed 1"));

    // The old pair is closed by the abort, and send() on a closed end throws, so reconnecting
    // needs a fresh pair.
    InMemoryMessageConnection[] pair = InMemoryMessageConnection.createPair();
    client.setConnection(pair[0]);
    server.setConnection(pair[1]);
    activateAndWait();
    assertConnected(client);
    assertConnected(server);
  }

  @Test
  void negotiationAcceptsTheExpectedName() {
    createConnectors();
    client.setNegotiator(sendName("alice"));
    server.setNegotiator(acceptName("alice"));
    activateAndWait();
    assertConnected(client);
    assertConnected(server);
    // The user ID comes from setUserID in the server's acceptName negotiator.
    assertEquals("alice", server.getUserID());
  }

  @Test
  void negotiationRefusesAnotherName() {
    createConnectors();
    client.setNegotiator(sendName("mallory"));
    server.setNegotiator(acceptName("alice"));
    client.activate();
    server.activate();

    // The server's negotiator finishes with false, which surfaces as a ConnectorException whose
    // cause is a NegotiationException.
    ConnectorException failure = assertThrows(ConnectorException.class, () -> server.waitForConnection(5000));
    assertInstanceOf(NegotiationException.class, failure.getCause());
    // At least one failure is expected, since both the server and the client may report one.
    await(() -> server.getLifecycleState() == LifecycleState.INACTIVE && activationFailures.get() >= 1);
    // The refusal sends no answer to the client, yet the test expects the client to end inactive
    // and disconnected as well.
    await(() -> client.getLifecycleState() == LifecycleState.INACTIVE);
    assertEquals(ConnectorState.DISCONNECTED, client.getState());
  }

  @Test
  void channelsCarryBuffersInOrderBothWays() {
    connect();
    IChannel first = client.openChannel();
    IChannel second = client.openChannel();
    List<String> expected = new ArrayList<String>();
    // Sends are interleaved across the channels (1:m0, 2:m0, 1:m1, ...), so the equality checks
    // also prove that the order across channels is kept, for both the requests and the echoes.
    for (int i = 0; i < 5; i++) {
      for (IChannel channel : List.of(first, second)) {
        send(client, channel, "m" + i, false);
        expected.add(channel.getID() + ":m" + i);
      }
    }

    await(() -> clientReceived.size() == expected.size());
    assertEquals(expected, serverReceived);
    assertEquals(expected, clientReceived);
    // Only the two client-opened channels show up here; the server's own channel is opened later.
    assertEquals(List.of("added 1", "added 2"), serverChannelEvents);

    send(server, server.openChannel(), "from server", false);
    // A channel opened by the server gets ID -1, as the client's record shows; the client handler
    // does not echo.
    await(() -> clientReceived.contains("-1:from server"));
  }

  @Test
  void closedAndCcamChannelsAreRemovedAtThePeer() {
    connect();
    IChannel closed = client.openChannel();
    IChannel kept = client.openChannel();
    // Closing channel 1 removes it at the peer, while channel 2 keeps working.
    closed.close();
    await(() -> serverChannelEvents.contains("removed 1"));
    assertNull(server.getChannel((short)1));

    send(client, kept, "still open", false);
    await(() -> clientReceived.contains("2:still open"));

    // With CCAM set, the buffer is still delivered, and then the channel is closed at both ends.
    send(client, kept, "last", true);
    await(() -> serverChannelEvents.contains("removed 2"));
    assertTrue(serverReceived.contains("2:last"));
    assertFalse(((InternalChannel)kept).isActive());
    assertNull(client.getChannel((short)2));
  }

  @Test
  void gracefulCloseDeliversQueuedBuffersThenDeactivatesBoth() {
    connect();
    // Records text only and sends no echo, so only the client's 20 buffers cross before the close.
    server.setReceiveHandler(buffer -> serverReceived.add(takeText(buffer)));
    IChannel channel = client.openChannel();
    List<String> expected = new ArrayList<String>();
    for (int i = 0; i < 20; i++) {
      send(client, channel, "m" + i, false);
      expected.add("m" + i);
    }

    // All 20 queued buffers must reach the server in order before both connectors go inactive.
    client.closeGracefully();
    await(() -> client.getLifecycleState() == LifecycleState.INACTIVE
        && server.getLifecycleState() == LifecycleState.INACTIVE);
    assertEquals(expected, serverReceived);
  }

  private void connect() {
    createConnectors();
    activateAndWait();
  }

  private void createConnectors() {
    InMemoryMessageConnection[] pair = InMemoryMessageConnection.createPair();
    client = createConnector(Location.CLIENT, pair[0]);
    // Each handler reads the text and releases the buffer.
    client.setReceiveHandler(buffer -> clientReceived.add(buffer.getChannelID() + ":" + takeText(buffer)));
    server = createConnector(Location.SERVER, pair[1]);
    server.setReceiveHandler(buffer -> {
      short channelID = buffer.getChannelID();
      String text = takeText(buffer);
      serverReceived.add(channelID + ":" + text);
      // Echoes on the same channel ID the buffer arrived on.
      send(server, server.getChannel(channelID), text, false);
    });
    server.addListener(new SchedulingConnector.ChannelListener() {
      public void channelAdded(IChannel channel) {
        serverChannelEvents.add("added " + channel.getID());
      }

      public void channelRemoved(IChannel channel) {
        serverChannelEvents.add("removed " + channel.getID());
      }
    });
  }

  private MessageConnector createConnector(Location location, InMemoryMessageConnection connection) {
    // Anonymous subclass so that activation failures can be counted.
    MessageConnector connector = new MessageConnector() {
      @Override
      protected void onActivationFailed() {
        activationFailures.incrementAndGet();
      }
    };
    connector.setLocation(location);
    connector.setConnection(connection);
    connector.getConfig().setReceiveExecutor(executor);
    return connector;
  }

  private void activateAndWait() {
    // The server is activated first; each side then waits up to 5000 ms to be connected.
    server.activate();
    client.activate();
    client.waitForConnection(5000);
    server.waitForConnection(5000);
  }

  private static void assertConnected(MessageConnector connector) {
    assertEquals(ConnectorState.CONNECTED, connector.getState());
    assertTrue(connector.isActive());
  }

  /**
   * Sends the name and finishes with the server's answer byte.
   */
  private static INegotiator sendName(String name) {
    return context -> {
      // The receiver is set before transmitting so the server's answer is not missed; it succeeds
      // only if the answer byte is 1.
      context.setReceiver((receiving, answer) -> receiving.setFinished(answer.get() == 1));
      ByteBuffer buffer = context.getBuffer();
      buffer.put(name.getBytes(UTF_8));
      context.transmitBuffer(buffer);
    };
  }

  /**
   * Accepts only the expected name, answering 1; refuses any other without an answer.
   */
  static INegotiator acceptName(String expected) {
    return context -> context.setReceiver((receiving, data) -> {
      // Decodes all remaining bytes of the negotiation data as the name.
      String name = UTF_8.decode(data).toString();
      if (!name.equals(expected)) {
        receiving.setFinished(false);
        return;
      }

      receiving.setUserID(name);
      ByteBuffer answer = receiving.getBuffer();
      answer.put((byte)1);
      receiving.transmitBuffer(answer);
      receiving.setFinished(true);
    });
  }

  private static void send(MessageConnector connector, IChannel channel, String text, boolean ccam) {
    IBuffer buffer = connector.provideBuffer();
    // The payload follows the channel ID that startPutting writes.
    buffer.startPutting(channel.getID()).put(text.getBytes(UTF_8));
    buffer.setCCAM(ccam);
    channel.sendBuffer(buffer);
  }

  private static String takeText(IBuffer buffer) {
    // Decodes the remaining bytes and then releases the buffer, so the buffer must not be touched
    // afterwards.
    String text = UTF_8.decode(buffer.getByteBuffer()).toString();
    buffer.release();
    return text;
  }

  static void await(BooleanSupplier condition) {
    // Five-second deadline measured with nanoTime; the loop spins and yields instead of sleeping.
    // The transport test uses this method too.
    long deadline = System.nanoTime() + 5_000_000_000L;
    while (!condition.getAsBoolean()) {
      assertTrue(System.nanoTime() < deadline, "Timed out");
      Thread.onSpinWait();
      Thread.yield();
    }
  }
}
