/*
 * Builds a VpnTransport from the socket protector, the transport and probe routers, the network
 * type source, the tun factory and the error collector.
 */
package unified.vpn.sdk;

import android.content.*;

public interface TransportFactory {
    VpnTransport create(Context context, SocketProtector socketProtector, VpnRouter transportRouter,
			VpnRouter probeRouter, NetworkTypeSource networkTypeSource,
			VpnTunFactory vpnTunFactory, TransportErrorCollector transportErrorCollector);
}
