/*
 * Reads connectivity from the system ConnectivityManager, serving both the active Network and a
 * type name.
 */
package unified.vpn.sdk;

import android.content.*;
import android.net.*;

class ManagerProvider implements NetworkSource, NetworkTypeSource {
    final Context context;

    ManagerProvider(Context context) {
	this.context = context;
    }

    ConnectivityManager getConnectivityManager() {
	return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public Network getNetwork() {
	return getConnectivityManager().getActiveNetwork();
    }

    public String getNetworkType() {
	NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
	// Reports none when there is no active network, otherwise the platform's type name such as
	// WIFI or MOBILE.
	return info == null ? "none" : info.getTypeName();
    }
}
