package unified.vpn.sdk;

import android.content.Context;

import java.util.concurrent.ScheduledExecutorService;

public class ConnectionObserverFactory {

    public ConnectionObserver create(Context context, ScheduledExecutorService executor) {
	return new ConnectionObserver(context, executor);
    }
}
