package unified.vpn.sdk;

import android.content.*;
import android.os.*;

import java.util.concurrent.*;

import unified.vpn.sdk.service.reconnect.*;

class ReconnectService {

    interface ReconnectAction {
	void start(String virtualLocation, String reason, boolean fromReconnect, AppPolicy appPolicy,
		   Bundle extra, CompletableCallback callback);
    }

    private final ReconnectVpnService reconnectVpnService;
    private final ReconnectAction action;
    private final StartArgumentsHelper startArgumentsHelper;
    private final ConnectionObserver connectionObserver;
    private final ReconnectSettings reconnectSettings;
    private final ReconnectionPrefs reconnectionPrefs;
    private volatile boolean scheduled;
    private ConnectionSubscription subscription;
    private NotificationData connectingNotification;

    private ReconnectService(Context context, ReconnectVpnService reconnectVpnService, ReconnectAction action,
			     StartArgumentsHelper startArgumentsHelper, ScheduledExecutorService executor,
			     ReconnectSettings reconnectSettings, ReconnectionPrefs reconnectionPrefs) {
	this.reconnectVpnService = reconnectVpnService;
	this.action = action;
	this.startArgumentsHelper = startArgumentsHelper;
	this.reconnectSettings = reconnectSettings;
	this.reconnectionPrefs = reconnectionPrefs;
	connectionObserver = reconnectSettings.inflateConnectionObserverFactory().create(context, executor);
	connectingNotification = new NotificationData("vpn_reconnect",
		context.getString(R.string.default_connect_channel_title),
		context.getString(R.string.default_connect_channel_description), android.R.drawable.ic_dialog_info);
    }

    static ReconnectService create(Context context, ReconnectVpnService reconnectVpnService,
				   ReconnectAction action, StartArgumentsHelper startArgumentsHelper,
				   ScheduledExecutorService executor, ReconnectSettings reconnectSettings,
				   ReconnectionPrefs reconnectionPrefs) {
	return new ReconnectService(context, reconnectVpnService, action, startArgumentsHelper, executor,
		reconnectSettings, reconnectionPrefs);
    }

    synchronized void scheduleVpnStartOnNetworkChange(VpnStartArguments arguments, String reason) {
	cancelReconnection();
	scheduled = true;
	reconnectionPrefs.setPendingReason(reason);
	subscription = connectionObserver.start("ReconnectService", connectionInfo -> {
	    if (connectionInfo.connected && reconnectVpnService.isVpnPermissionGranted()) {
		action.start(arguments.virtualLocation, reason, true, arguments.appPolicy, arguments.extra,
			new CompletableCallback() {
			    public void complete() {
				cancelReconnection();
			    }

			    public void error(VpnException e) {
			    }
			});
	    }
	});
    }

    void handleVPNAlwaysON(VpnStartArguments arguments) {
	action.start(arguments.virtualLocation, arguments.reason, false, arguments.appPolicy, arguments.extra,
		CompletableCallback.EMPTY);
    }

    Runnable restoreState() {
	String reason = reconnectionPrefs.getPendingReason();
	if (reason == null) {
	    return null;
	}
	scheduled = true;
	return () -> startArgumentsHelper.loadStartArgumentsTask().onSuccess(task -> {
	    if (task.getResult() != null) {
		scheduleVpnStartOnNetworkChange(task.getResult(), reason);
	    }
	    return null;
	});
    }

    boolean isReconnectionScheduled() {
	return scheduled;
    }

    boolean usePausedState() {
	return reconnectSettings.usePausedState;
    }

    synchronized void cancelReconnection() {
	scheduled = false;
	reconnectionPrefs.setPendingReason(null);
	if (subscription != null) {
	    subscription.cancel();
	    subscription = null;
	}
    }

    void setConnectingNotification(NotificationData notificationData) {
	connectingNotification = notificationData;
    }

    NotificationData getConnectingNotification() {
	return connectingNotification;
    }
}
