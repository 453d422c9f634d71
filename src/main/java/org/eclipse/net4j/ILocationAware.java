package org.eclipse.net4j;

/**
 * Knows which end of a connection it is.
 */
public interface ILocationAware {
  Location getLocation();

  enum Location {
    CLIENT, SERVER
  }
}
