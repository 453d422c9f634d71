package org.eclipse.net4j.buffer;

import java.nio.ByteBuffer;

/**
 * The buffer for both directions: an empty one to put a frame into, or a received frame.
 */
public class Buffer implements IBuffer {
  /**
   * The header is the channel ID.
   */
  public static final int HEADER_SIZE = 2;

  private final ByteBuffer byteBuffer;

  private final Runnable releaseAction;

  private volatile short channelID;

  private volatile BufferState state;

  private volatile boolean ccam;

  /**
   * Creates an empty buffer for sending.
   */
  public Buffer(int capacity) {
    byteBuffer = ByteBuffer.allocate(capacity);
    releaseAction = null;
    state = BufferState.INITIAL;
  }

  /**
   * Wraps a received frame: the channel ID is read from the header and the byte buffer then stands at
   * the payload. The release action runs once, at the first {@link #release()}.
   */
  public Buffer(ByteBuffer frame, Runnable releaseAction) {
    if (frame.remaining() < HEADER_SIZE) {
      throw new IllegalArgumentException("Frame of " + frame.remaining() + " bytes is shorter than the header");
    }

    channelID = frame.getShort();
    byteBuffer = frame;
    this.releaseAction = releaseAction;
    state = BufferState.GETTING;
  }

  public ByteBuffer startPutting(short channelID) {
    this.channelID = channelID;
    state = BufferState.PUTTING;
    byteBuffer.clear();
    byteBuffer.putShort(channelID);
    return byteBuffer;
  }

  /**
   * Ends putting: the frame then stands from position 0 to the limit. On a retry of a frame already
   * prepared, it only goes back to position 0, since the transport may have read from it.
   */
  public void prepareForSending() {
    if (state == BufferState.PUTTING) {
      byteBuffer.flip();
      state = BufferState.SENDING;
    } else if (state == BufferState.SENDING) {
      byteBuffer.rewind();
    } else {
      throw new IllegalStateException("Buffer cannot be sent in state " + state);
    }
  }

  public ByteBuffer getByteBuffer() {
    return byteBuffer;
  }

  public BufferState getState() {
    return state;
  }

  public short getChannelID() {
    return channelID;
  }

  public boolean isCCAM() {
    return ccam;
  }

  public void setCCAM(boolean ccam) {
    this.ccam = ccam;
  }

  public void release() {
    synchronized (this) {
      if (state == BufferState.RELEASED) {
        return;
      }

      state = BufferState.RELEASED;
    }

    if (releaseAction != null) {
      releaseAction.run();
    }
  }
}
