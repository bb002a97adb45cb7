/*
 * Lets transport code take a socket out of the tunnel by delegating to the VpnRouter's
 * bypassSocket.
 */
package unified.vpn.sdk;

import java.net.*;

public class SocketProtector {
    final VpnRouter vpnRouter;

    SocketProtector(VpnRouter vpnRouter, NetworkSource networkSource) {
	this.vpnRouter = vpnRouter;
    }

    public boolean protect(Socket socket) {
	return vpnRouter.bypassSocket(socket);
    }
}
