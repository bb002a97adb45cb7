/*
 * Snapshot of connectivity handed to observers: whether the active network is connected, and its
 * type name.
 */
package unified.vpn.sdk;

public class ConnectionInfo {
    public final boolean connected;
    public final String networkType;

    ConnectionInfo(boolean connected, String networkType) {
	this.connected = connected;
	this.networkType = networkType;
    }
}
