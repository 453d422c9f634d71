/*
 * Runs a server and a client connector over a pair of linked in-memory connections, and sends each
 * command-line argument as one buffer on one client channel. The server's handler reads the text,
 * finds the channel by the buffer's channel ID and sends the text back reversed on that channel.
 * The client's handler queues each reply, and main polls the queue in send order. Both handlers
 * run on one shared single-thread executor.
 */
package example;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import inmemory.InMemoryMessageConnection;
import org.eclipse.net4j.ILocationAware;
import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.channel.IChannel;
import org.eclipse.spi.net4j.InternalChannel;
import org.eclipse.spi.net4j.MessageConnector;

/**
 * A CLIENT and a SERVER connector over the in-memory message connection: each argument goes to the server as
 * one buffer on one channel, and the server answers it with the text reversed.
 */
public final class ReverseExample {
  private ReverseExample() {
  }

  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.err.println("Usage: ReverseExample MESSAGE...");
      System.exit(2);
    }

    ExecutorService executor = Executors.newSingleThreadExecutor();
    InMemoryMessageConnection[] pair = InMemoryMessageConnection.createPair();

    MessageConnector server = new MessageConnector();
    server.setLocation(ILocationAware.Location.SERVER);
    server.setConnection(pair[1]);
    server.getConfig().setReceiveExecutor(executor);
    server.setReceiveHandler(buffer -> {
      String text = takeText(buffer);
      InternalChannel channel = server.getChannel(buffer.getChannelID());
      if (channel != null) {
        // The reply goes out on the channel the request came in on, so "abc" comes back as "cba".
        // A null lookup means that channel is gone, and the reply is dropped.
        channel.sendBuffer(createBuffer(server, channel, new StringBuilder(text).reverse().toString()));
      }
    });

    MessageConnector client = new MessageConnector();
    client.setConnection(pair[0]);
    client.getConfig().setReceiveExecutor(executor);
    BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
    client.setReceiveHandler(buffer -> replies.add(takeText(buffer)));

    server.activate();
    client.activate();
    // Waits up to 5000 ms before a channel is opened.
    client.waitForConnection(5000);

    IChannel channel = client.openChannel();
    for (String message : args) {
      channel.sendBuffer(createBuffer(client, channel, message));
    }

    for (String message : args) {
      // Returns null after five seconds without a reply, and null is then printed as the reply.
      String reply = replies.poll(5, TimeUnit.SECONDS);
      System.out.println(message + " -> " + reply);
    }

    channel.close();
    client.closeGracefully();
    client.deactivate();
    server.deactivate();
    executor.shutdown();
    System.out.println("client: " + client.getLifecycleState() + ", " + client.getState());
    System.out.println("server: " + server.getLifecycleState() + ", " + server.getState());
  }

  private static IBuffer createBuffer(MessageConnector connector, IChannel channel, String text) {
    IBuffer buffer = connector.provideBuffer();
    // The frame holds the channel ID header, then the UTF-8 bytes, so "abc" makes 2 + 3 bytes.
    buffer.startPutting(channel.getID()).put(text.getBytes(UTF_8));
    return buffer;
  }

  private static String takeText(IBuffer buffer) {
    ByteBuffer bytes = buffer.getByteBuffer();
    // A received buffer already stands at the payload, so the remaining bytes are the text alone.
    // The handler owns the buffer and releases it once the bytes are copied.
    byte[] text = new byte[bytes.remaining()];
    bytes.get(text);
    buffer.release();
    return new String(text, UTF_8);
  }
}
