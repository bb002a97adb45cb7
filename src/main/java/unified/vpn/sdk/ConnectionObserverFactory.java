/*
 * Creates ConnectionObservers; reconnect settings obtain their observer source through this
 * factory.
 */
package unified.vpn.sdk;

import android.content.*;

import java.util.concurrent.*;

public class ConnectionObserverFactory {

    public ConnectionObserver create(Context context, ScheduledExecutorService executor) {
	return new ConnectionObserver(context, executor);
    }
}
