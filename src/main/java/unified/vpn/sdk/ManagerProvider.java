package unified.vpn.sdk;

import android.content.Context;
import android.net.ConnectivityManager;

class ManagerProvider {
    private final Context context;

    ManagerProvider(Context context) {
	this.context = context;
    }

    ConnectivityManager getConnectivityManager() {
	return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
