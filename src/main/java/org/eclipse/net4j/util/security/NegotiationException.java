package org.eclipse.net4j.util.security;

/**
 * Unchecked, so that it can travel through channel dispatch.
 */
public class NegotiationException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public NegotiationException(String message) {
    super(message);
  }
}
