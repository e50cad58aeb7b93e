package org.brinomex.cocoslib.core;

/**
 * Notifier to broadcast activity lifecycle to observers.
 */
public interface ILifecycleNotifier {
    /**
     * Registers and unregisters observers that receive the ILifecycleObserver callbacks.
     */
    void addObserver(final ILifecycleObserver observer);
    void removeObserver(final ILifecycleObserver observer);
}
