package org.eclipse.net4j.util.security;

/**
 * Keeps the state of a negotiation; subclasses supply the buffers, their transmission and the user ID.
 */
public abstract class NegotiationContext implements INegotiationContext {
  private volatile Object info;

  private volatile Receiver receiver;

  private volatile boolean finished;

  public Object getInfo() {
    return info;
  }

  public void setInfo(Object info) {
    this.info = info;
  }

  public Receiver getReceiver() {
    return receiver;
  }

  public void setReceiver(Receiver receiver) {
    this.receiver = receiver;
  }

  public boolean isFinished() {
    return finished;
  }

  public void setFinished(boolean success) {
    finished = true;
  }
}
