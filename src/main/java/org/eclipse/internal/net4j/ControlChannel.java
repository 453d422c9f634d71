/*
 * Builds and dispatches the frames of channel 0. Each frame is the 2-byte channel ID header and an
 * opcode, followed by a 2-byte channel ID for registration and deregistration. A received frame is
 * decoded by its opcode and handed to the connector's negotiation, channel add, channel remove or
 * hello handling. The buffer is released afterwards in every case.
 */
package org.eclipse.internal.net4j;

import java.nio.ByteBuffer;

import org.eclipse.net4j.buffer.Buffer;
import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.connector.ConnectorException;
import org.eclipse.spi.net4j.Channel;
import org.eclipse.spi.net4j.SchedulingConnector;

/**
 * Channel 0. Each of its frames starts with an opcode: 1 negotiation bytes, 2 registration and 4
 * deregistration of the channel ID that follows, 3 hello (the opcode alone).
 */
public class ControlChannel extends Channel {
  public static final short CONTROL_CHANNEL_ID = 0;

  public static final byte OPCODE_NEGOTIATION = 1;

  public static final byte OPCODE_REGISTRATION = 2;

  private static final byte OPCODE_HELLO = 3;

  public static final byte OPCODE_DEREGISTRATION = 4;

  /**
   * The header plus the opcode gives 2 + 1 = 3 bytes.
   */
  private static final int HELLO_FRAME_LENGTH = Buffer.HEADER_SIZE + 1;

  public ControlChannel(SchedulingConnector connector) {
    super(connector, CONTROL_CHANNEL_ID);
  }

  /**
   * Checks a whole raw frame, header included, from its position to its limit; the position is left
   * as it is.
   */
  public static boolean isWellFormedHelloFrame(ByteBuffer frame) {
    // Absolute gets read the header and the opcode without moving the position. A frame with any
    // extra byte fails the length check.
    int start = frame.position();
    return frame.remaining() == HELLO_FRAME_LENGTH && frame.getShort(start) == CONTROL_CHANNEL_ID
        && frame.get(start + Buffer.HEADER_SIZE) == OPCODE_HELLO;
  }

  public void sendHello() {
    IBuffer buffer = getConnector().provideBuffer();
    buffer.startPutting(CONTROL_CHANNEL_ID).put(OPCODE_HELLO);
    sendBuffer(buffer);
  }

  public void sendRegistration(short channelID) {
    sendChannelOperation(OPCODE_REGISTRATION, channelID);
  }

  public void sendDeregistration(short channelID) {
    sendChannelOperation(OPCODE_DEREGISTRATION, channelID);
  }

  @Override
  public void handleBufferFromMultiplexer(IBuffer buffer) {
    try {
      ByteBuffer byteBuffer = buffer.getByteBuffer();
      // The received buffer already stands past the header, so this reads the opcode. A truncated
      // channel ID makes getShort() throw BufferUnderflowException.
      byte opcode = byteBuffer.get();
      switch (opcode) {
      case OPCODE_NEGOTIATION:
        // Passes the rest of the frame; the connector copies those bytes, so releasing the buffer
        // below does not affect them.
        getConnector().receiveNegotiationData(byteBuffer);
        break;

      case OPCODE_REGISTRATION:
        getConnector().addChannel(byteBuffer.getShort());
        break;

      case OPCODE_HELLO:
        getConnector().controlHelloReceived();
        break;

      case OPCODE_DEREGISTRATION:
        getConnector().removeChannel(byteBuffer.getShort());
        break;

      default:
        throw new ConnectorException("Invalid control opcode " + opcode);
      }
    } finally {
      // Runs on unknown opcodes and on underflow too, so every received control buffer is
      // released.
      buffer.release();
    }
  }

  private void sendChannelOperation(byte opcode, short channelID) {
    IBuffer buffer = getConnector().provideBuffer();
    // Makes a 5-byte frame: the header, the opcode, then the channel ID.
    buffer.startPutting(CONTROL_CHANNEL_ID).put(opcode).putShort(channelID);
    sendBuffer(buffer);
  }
}
