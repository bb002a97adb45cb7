package unified.vpn.sdk;

import android.content.*;
import android.net.*;

class ManagerProvider {
    private final Context context;

    ManagerProvider(Context context) {
	this.context = context;
    }

    ConnectivityManager getConnectivityManager() {
	return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
