/*
 * Builds the NetworkFullProbe, which starts with no probes and reports only the network type until
 * addNetworkProbes is called.
 */
package unified.vpn.sdk;

import android.content.*;

public class NetworkProbeFactory {

    public NetworkFullProbe createNetworkFullProbe(Context context, VpnRouter vpnRouter,
						   NetworkTypeSource networkTypeSource) {
	return new NetworkFullProbe(networkTypeSource);
    }
}
