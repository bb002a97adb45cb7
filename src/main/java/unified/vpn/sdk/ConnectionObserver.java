/*
 * Watches connectivity broadcasts and passes each change to a listener on the given executor,
 * returning a subscription that stops the watch.
 */
package unified.vpn.sdk;

import android.content.*;
import android.net.*;

import java.util.concurrent.*;
import java.util.function.*;

public class ConnectionObserver {
    final Context context;
    final ScheduledExecutorService executor;

    ConnectionObserver(Context context, ScheduledExecutorService executor) {
	this.context = context;
	this.executor = executor;
    }

    public ConnectionSubscription start(String tag, Consumer<ConnectionInfo> listener) {
	ManagerProvider provider = new ManagerProvider(context);
	// The snapshot is built on the thread that delivers the broadcast, but the listener then runs
	// on the executor, never on the delivering thread.
	BroadcastReceiver receiver = new BroadcastReceiver() {
	    public void onReceive(Context receiverContext, Intent intent) {
		NetworkInfo info = provider.getConnectivityManager().getActiveNetworkInfo();
		ConnectionInfo connectionInfo = new ConnectionInfo(info != null && info.isConnected(),
			provider.getNetworkType());
		executor.execute(() -> listener.accept(connectionInfo));
	    }
	};
	// The connectivity broadcast is sticky, so registering usually delivers the current state at
	// once.
	context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	// Cancel unregisters this exact receiver. Call it once, since unregistering a receiver twice
	// throws.
	return () -> context.unregisterReceiver(receiver);
    }
}
