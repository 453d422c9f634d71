package org.eclipse.net4j.util.security;

/**
 * Runs one side of a negotiation. negotiate() sets the context's receiver for the peer's bytes before it
 * returns, and the negotiation ends with {@link INegotiationContext#setFinished(boolean)}.
 */
public interface INegotiator {
  void negotiate(INegotiationContext context);
}
