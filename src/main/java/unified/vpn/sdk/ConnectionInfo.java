package unified.vpn.sdk;

public class ConnectionInfo {
    public final boolean connected;
    public final String networkType;

    ConnectionInfo(boolean connected, String networkType) {
	this.connected = connected;
	this.networkType = networkType;
    }

    public String toString() {
	return "ConnectionInfo{connected=" + connected + ", networkType=" + networkType + "}";
    }
}
