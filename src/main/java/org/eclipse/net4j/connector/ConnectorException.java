/*
 * Unchecked exception for connection failures, such as an invalid control opcode.
 */
package org.eclipse.net4j.connector;

public class ConnectorException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public ConnectorException(String message) {
    super(message);
  }

  public ConnectorException(String message, Throwable cause) {
    super(message, cause);
  }
}
