/*
 * Base for a tunnel implementation driven by ServiceControl: startVpn and updateConfig take loaded
 * credentials, stopVpn tears the tunnel down, and the Listener receives traffic counts and server
 * messages. performVoidOperation and the performance-test hooks do nothing unless a subclass
 * overrides them.
 */
package unified.vpn.sdk;

import android.os.*;

import java.util.*;

public abstract class VpnTransport {

    public interface Listener {
	void onTrafficUpdate(long txBytes, long rxBytes);

	void onServerMessage(String message);
    }

    /**
     * Volatile so a listener set on one thread is seen by callbacks on other threads.
     */
    protected volatile Listener listener;

    void setListener(Listener listener) {
	this.listener = listener;
    }

    /**
     * Throwing here faults the start chain, which then stops the transport and returns to IDLE.
     */
    public abstract void startVpn(VpnServiceCredentials credentials) throws VpnException;

    public abstract void stopVpn();

    public abstract void updateConfig(VpnServiceCredentials credentials) throws VpnException;

    public abstract String getTransportName();

    public abstract List<NetworkProbe> getTransportSpecificProbes();

    public abstract ConnectionStatus getConnectionStatus();

    public abstract int getScannedConnectionsCount(String fileName);

    public abstract int getSessionScannedConnectionsCount();

    public abstract void resetScannedConnectionsCount();

    public void performVoidOperation(int opType, Bundle params) {
    }

    public abstract Bundle performBundleOperation(int opType, Bundle params);

    public void startPerformanceTest(String ip, String config) {
    }

    public void abortPerformanceTest() {
    }

    public abstract void crashVpn();

    public abstract boolean isSupportsPersistTun();
}
