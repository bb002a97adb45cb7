/*
 * Lets ReconnectService ask whether VPN permission is still granted before restarting.
 */
package unified.vpn.sdk;

public interface ReconnectVpnService {
    boolean isVpnPermissionGranted();
}
