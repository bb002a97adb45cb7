/*
 * Provides a NetworkSource backed by ManagerProvider.
 */
package unified.vpn.sdk;

import android.content.*;

class NetworkSourceFactory {

    static NetworkSource create(Context context) {
	return new ManagerProvider(context);
    }
}
