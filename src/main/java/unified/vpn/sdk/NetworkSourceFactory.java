package unified.vpn.sdk;

import android.content.Context;
import android.net.ConnectivityManager;

class NetworkSourceFactory {

    static NetworkSource create(Context context) {
	ConnectivityManager manager = new ManagerProvider(context).getConnectivityManager();
	return manager::getActiveNetwork;
    }
}
