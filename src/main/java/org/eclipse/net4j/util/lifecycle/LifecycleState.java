package org.eclipse.net4j.util.lifecycle;

/**
 * The states of a {@link Lifecycle}.
 */
public enum LifecycleState {
  INACTIVE, ACTIVATING, ACTIVE, DEACTIVATING
}
