/*
 * Supplies a name for the current network type, used in events and probes.
 */
package unified.vpn.sdk;

public interface NetworkTypeSource {
    String getNetworkType();
}
