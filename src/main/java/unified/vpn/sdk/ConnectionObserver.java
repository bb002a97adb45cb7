package unified.vpn.sdk;

import android.content.*;
import android.net.*;

import java.util.concurrent.*;
import java.util.function.*;

public class ConnectionObserver {
    private final Context context;
    private final ScheduledExecutorService executor;

    ConnectionObserver(Context context, ScheduledExecutorService executor) {
	this.context = context;
	this.executor = executor;
    }

    public ConnectionSubscription start(String tag, Consumer<ConnectionInfo> listener) {
	BroadcastReceiver receiver = new BroadcastReceiver() {
	    public void onReceive(Context receiverContext, Intent intent) {
		NetworkInfo info = new ManagerProvider(context).getConnectivityManager().getActiveNetworkInfo();
		ConnectionInfo connectionInfo = info == null
			? new ConnectionInfo(false, "none")
			: new ConnectionInfo(info.isConnected(), info.getTypeName());
		executor.execute(() -> listener.accept(connectionInfo));
	    }
	};
	context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	return () -> context.unregisterReceiver(receiver);
    }
}
