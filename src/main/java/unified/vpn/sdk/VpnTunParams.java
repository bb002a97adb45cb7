/*
 * Wraps a VpnService.Builder so that callers can add tunnel addresses given as strings.
 */
package unified.vpn.sdk;

import android.net.*;

import java.net.*;

public class VpnTunParams {
    private final VpnService.Builder builder;

    VpnTunParams(VpnService.Builder builder) {
	this.builder = builder;
    }

    VpnService.Builder getBuilder() {
	return builder;
    }

    public void addAddress(String ip, int prefix) throws VpnException {
	// An address that can't be resolved becomes VpnException "invalid_tunnel_address"; getByName
	// may do a DNS lookup for a host name.
	try {
	    builder.addAddress(InetAddress.getByName(ip), prefix);
	} catch (UnknownHostException e) {
	    throw new VpnException("invalid_tunnel_address", e);
	}
    }
}
