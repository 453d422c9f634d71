package org.eclipse.net4j.util.lifecycle;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Activation and deactivation in a fixed order. doBeforeActivate() runs while INACTIVE and doActivate()
 * while ACTIVATING; a deferred activation then stays ACTIVATING until {@link #deferredActivate(boolean)}.
 * doBeforeDeactivate() runs while still ACTIVE, doDeactivate() while DEACTIVATING.
 */
public abstract class Lifecycle {
  private final AtomicReference<LifecycleState> lifecycleState = new AtomicReference<LifecycleState>(
      LifecycleState.INACTIVE);

  /**
   * Serializes activate() and deactivate() only; nothing else takes it.
   */
  private final Object lifecycleLock = new Object();

  /**
   * Does nothing unless INACTIVE. A failure leaves the lifecycle INACTIVE and reaches the caller.
   */
  public final void activate() {
    synchronized (lifecycleLock) {
      if (lifecycleState.get() != LifecycleState.INACTIVE) {
        return;
      }

      try {
        doBeforeActivate();
        lifecycleState.set(LifecycleState.ACTIVATING);
        doActivate();
        if (!isDeferredActivation()) {
          lifecycleState.set(LifecycleState.ACTIVE);
        }
      } catch (Exception ex) {
        lifecycleState.set(LifecycleState.INACTIVE);
        throw unchecked(ex);
      } catch (Error ex) {
        lifecycleState.set(LifecycleState.INACTIVE);
        throw ex;
      }
    }
  }

  /**
   * While ACTIVATING, cancels the activation through doCancelActivation(); while ACTIVE, deactivates.
   * A deactivation in progress on another thread is waited for.
   */
  public final void deactivate() {
    synchronized (lifecycleLock) {
      LifecycleState state = lifecycleState.get();
      if (state == LifecycleState.ACTIVATING) {
        doCancelActivation();
        return;
      }

      if (state != LifecycleState.ACTIVE) {
        return;
      }

      try {
        doBeforeDeactivate();
        lifecycleState.set(LifecycleState.DEACTIVATING);
        doDeactivate();
      } catch (Exception ex) {
        throw unchecked(ex);
      } finally {
        lifecycleState.set(LifecycleState.INACTIVE);
      }
    }
  }

  public final boolean isActive() {
    return lifecycleState.get() == LifecycleState.ACTIVE;
  }

  public final LifecycleState getLifecycleState() {
    return lifecycleState.get();
  }

  protected final void checkInactive() {
    if (lifecycleState.get() != LifecycleState.INACTIVE) {
      throw new IllegalStateException("Not inactive: " + lifecycleState.get());
    }
  }

  /**
   * Ends a deferred activation: ACTIVE on success, INACTIVE otherwise. Does nothing unless ACTIVATING.
   */
  protected final void deferredActivate(boolean successful) {
    lifecycleState.compareAndSet(LifecycleState.ACTIVATING,
        successful ? LifecycleState.ACTIVE : LifecycleState.INACTIVE);
  }

  /**
   * Whether the lifecycle stays ACTIVATING after doActivate() until deferredActivate() is called.
   */
  protected boolean isDeferredActivation() {
    return false;
  }

  protected void doBeforeActivate() throws Exception {
  }

  protected void doActivate() throws Exception {
  }

  protected void doCancelActivation() {
  }

  protected void doBeforeDeactivate() throws Exception {
  }

  protected void doDeactivate() throws Exception {
  }

  private static RuntimeException unchecked(Exception ex) {
    return ex instanceof RuntimeException ? (RuntimeException)ex : new IllegalStateException(ex);
  }
}
