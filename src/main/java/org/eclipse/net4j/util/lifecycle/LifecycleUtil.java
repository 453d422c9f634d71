package org.eclipse.net4j.util.lifecycle;

public final class LifecycleUtil {
  private LifecycleUtil() {
  }

  /**
   * Returns the state of a {@link Lifecycle}; any other object counts as always active.
   */
  public static LifecycleState getLifecycleState(Object object) {
    return object instanceof Lifecycle ? ((Lifecycle)object).getLifecycleState() : LifecycleState.ACTIVE;
  }
}
