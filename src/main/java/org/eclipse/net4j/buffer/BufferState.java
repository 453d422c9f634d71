package org.eclipse.net4j.buffer;

/**
 * A sent buffer passes INITIAL, PUTTING, SENDING and RELEASED; a received one GETTING and RELEASED.
 */
public enum BufferState {
  INITIAL, PUTTING, SENDING, GETTING, RELEASED
}
