package unified.vpn.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

public class ConnectionObserver {
    private final Context context;
    private final ScheduledExecutorService executor;

    ConnectionObserver(Context context, ScheduledExecutorService executor) {
	this.context = context;
	this.executor = executor;
    }

    public ConnectionSubscription start(String tag, Consumer<ConnectionInfo> listener) {
	BroadcastReceiver receiver = new BroadcastReceiver() {
	    @Override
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
