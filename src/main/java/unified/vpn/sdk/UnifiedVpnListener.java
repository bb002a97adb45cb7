/*
 * Forwards registration and removal of remote listeners for VPN state, traffic, server messages
 * and data callbacks to a ClientNotifier. In UnifiedVpn that is the same instance given to
 * ServiceControl, so listeners added here receive the notifications it sends out.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

public class UnifiedVpnListener {
    @NonNull
    private final ClientNotifier clientNotifier;

    public UnifiedVpnListener(@NonNull ClientNotifier clientNotifier) {
        this.clientNotifier = clientNotifier;
    }

    /**
     * Each add method has a matching remove method, and both delegate straight to ClientNotifier
     * without any filtering or checks of their own.
     */
    void listenVpnState(@NonNull IRemoteVpnStateListener stateListener) {
        clientNotifier.listenVpnState(stateListener);
    }

    void listenTraffic(@NonNull IRemoteTrafficListener trafficListener) {
        clientNotifier.listenTraffic(trafficListener);
    }

    void listenMessages(@NonNull IRemoteServerMessageListener messageListener) {
        clientNotifier.listenMessages(messageListener);
    }

    void listenVpnCallback(@NonNull IRemoteVpnDataCallback vpnCallback) {
        clientNotifier.listenVpnCallback(vpnCallback);
    }

    void removeVpnStateListener(@NonNull IRemoteVpnStateListener stateListener) {
        clientNotifier.removeVpnStateListener(stateListener);
    }

    void removeTrafficListener(@NonNull IRemoteTrafficListener trafficListener) {
        clientNotifier.removeTrafficListener(trafficListener);
    }

    void removeMessageListener(@NonNull IRemoteServerMessageListener messageListener) {
        clientNotifier.removeMessageListener(messageListener);
    }

    void removeVpnCallback(@NonNull IRemoteVpnDataCallback vpnCallback) {
        clientNotifier.removeVpnCallback(vpnCallback);
    }
}
