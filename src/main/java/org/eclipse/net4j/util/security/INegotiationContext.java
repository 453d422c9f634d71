package org.eclipse.net4j.util.security;

import java.nio.ByteBuffer;

public interface INegotiationContext {
  /**
   * Returns a buffer to put the bytes for the peer into.
   */
  ByteBuffer getBuffer();

  /**
   * Sends the buffer that the last {@link #getBuffer()} returned.
   */
  void transmitBuffer(ByteBuffer buffer);

  void setUserID(String userID);

  Object getInfo();

  void setInfo(Object info);

  void setFinished(boolean success);

  Receiver getReceiver();

  void setReceiver(Receiver receiver);

  /**
   * Takes the bytes that the peer transmitted.
   */
  interface Receiver {
    void receiveBuffer(INegotiationContext context, ByteBuffer buffer);
  }
}
