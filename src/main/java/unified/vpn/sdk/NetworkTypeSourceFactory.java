/*
 * Hands out the ManagerProvider given at construction as the network type source, so every caller
 * of create shares that one instance.
 */
package unified.vpn.sdk;

import android.content.*;

import java.util.concurrent.*;

class NetworkTypeSourceFactory {
    final ManagerProvider managerProvider;

    NetworkTypeSourceFactory(Context context, ManagerProvider managerProvider,
			     ConnectionObserverFactory connectionObserverFactory) {
	this.managerProvider = managerProvider;
    }

    NetworkTypeSource create(ScheduledExecutorService executor) {
	return managerProvider;
    }
}
