package unified.vpn.sdk;

import android.os.*;

import java.net.*;
import java.util.*;

/**
 * Stand-in for the provider's credentials backend: the virtual location is the server's host:port.
 */
public class HostPortCredentialsSource implements CredentialsSource {

    public VpnServiceCredentials load(String virtualLocation, String transportId,
				      ConnectionAttemptId connectionAttemptId, AppPolicy appPolicy,
				      Bundle extra, boolean isPreload) throws Exception {
	int colon = virtualLocation.lastIndexOf(':');
	if (colon <= 0) {
	    throw VpnException.fromReason("invalid_location");
	}
	String host = virtualLocation.substring(0, colon);
	Bundle config = new Bundle();
	config.putString("host", host);
	config.putInt("port", Integer.parseInt(virtualLocation.substring(colon + 1)));
	config.putString("tunnel_address", "10.7.0.2");
	Bundle trackingData = new Bundle();
	trackingData.putString("location", virtualLocation);
	trackingData.putString("transport", transportId);
	trackingData.putString("attempt_id", connectionAttemptId.getId());
	return new VpnServiceCredentials(trackingData, appPolicy, config,
		Collections.singletonMap(host, InetAddress.getByName(host).getHostAddress()));
    }
}
