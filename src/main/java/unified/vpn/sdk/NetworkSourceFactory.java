package unified.vpn.sdk;

import android.content.*;
import android.net.*;

class NetworkSourceFactory {

    static NetworkSource create(Context context) {
	ConnectivityManager manager = new ManagerProvider(context).getConnectivityManager();
	return manager::getActiveNetwork;
    }
}
