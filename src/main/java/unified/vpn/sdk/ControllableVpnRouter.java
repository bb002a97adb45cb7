/*
 * Wraps a VpnRouter behind an on/off switch. While the switch is off, bypass requests return false
 * without reaching the wrapped router.
 */
package unified.vpn.sdk;

import java.net.*;

class ControllableVpnRouter implements VpnRouter {
    /**
     * Volatile so a switch made on one thread is seen by the next bypass call on another.
     */
    volatile boolean enabled;
    final VpnRouter vpnRouter;

    ControllableVpnRouter(boolean enabled, VpnRouter vpnRouter) {
	this.enabled = enabled;
	this.vpnRouter = vpnRouter;
    }

    void setEnabled(boolean enabled) {
	this.enabled = enabled;
    }

    public boolean bypassSocket(int fd) {
	return enabled && vpnRouter.bypassSocket(fd);
    }

    public boolean bypassSocket(Socket socket) {
	return enabled && vpnRouter.bypassSocket(socket);
    }
}
