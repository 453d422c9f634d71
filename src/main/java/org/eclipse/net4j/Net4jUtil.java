package org.eclipse.net4j;

import java.nio.ByteBuffer;

import org.eclipse.net4j.buffer.Buffer;
import org.eclipse.net4j.buffer.IBuffer;

public final class Net4jUtil {
  private Net4jUtil() {
  }

  /**
   * Ends putting; the frame then stands from position 0 to the limit.
   */
  public static void prepareForSending(IBuffer buffer) {
    ((Buffer)buffer).prepareForSending();
  }

  /**
   * Returns a received buffer over the frame; its release() runs the release action once. A frame shorter
   * than the header throws IllegalArgumentException.
   */
  public static IBuffer wrapBuffer(ByteBuffer frame, Runnable release) {
    return new Buffer(frame, release);
  }
}
