/*
 * Handle returned by ConnectionObserver.start; cancel stops delivery to that listener.
 */
package unified.vpn.sdk;

public interface ConnectionSubscription {
    void cancel();
}
