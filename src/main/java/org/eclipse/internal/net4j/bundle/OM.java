/*
 * Gives the library one java.util.logging logger named org.eclipse.net4j, which Log wraps for
 * SEVERE and WARNING records.
 */
package org.eclipse.internal.net4j.bundle;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's logging, on java.util.logging.
 */
public final class OM {
  public static final Log LOG = new Log(Logger.getLogger("org.eclipse.net4j"));

  private OM() {
  }

  public static final class Log {
    private final Logger logger;

    private Log(Logger logger) {
      this.logger = logger;
    }

    public void error(Throwable t) {
      // The throwable's string form, or "null" when the throwable is null, becomes the message.
      logger.log(Level.SEVERE, String.valueOf(t), t);
    }

    public void error(String message, Throwable t) {
      logger.log(Level.SEVERE, message, t);
    }

    public void warn(String message) {
      logger.warning(message);
    }
  }
}
