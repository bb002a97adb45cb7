/*
 * Reconnect options: usePausedState comes from meta-data, and each inflate call returns a new
 * ConnectionObserverFactory.
 */
package unified.vpn.sdk;

public class ReconnectSettings {
    public final boolean usePausedState;

    public ReconnectSettings(boolean usePausedState) {
	this.usePausedState = usePausedState;
    }

    public ConnectionObserverFactory inflateConnectionObserverFactory() {
	return new ConnectionObserverFactory();
    }
}
