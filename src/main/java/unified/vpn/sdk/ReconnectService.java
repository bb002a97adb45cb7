/*
 * Schedules automatic VPN restarts after a connection is lost. scheduleVpnStartOnNetworkChange
 * saves the reason in ReconnectionPrefs and watches connectivity. Whenever the network is
 * connected and VPN permission is still granted, it starts the VPN through the ReconnectAction,
 * and a success cancels the watch and clears the saved reason. After a process restart,
 * restoreState sees the saved reason and reloads the start arguments to schedule again.
 * cancelReconnection keeps the scheduled flag, the subscription and the saved reason in step.
 */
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

    ReconnectVpnService reconnectVpnService;
    ReconnectAction action;
    StartArgumentsHelper startArgumentsHelper;
    ConnectionObserver connectionObserver;
    ReconnectSettings reconnectSettings;
    ReconnectionPrefs reconnectionPrefs;
    /**
     * Volatile so isReconnectionScheduled can read it without taking the lock.
     */
    volatile boolean scheduled;
    ConnectionSubscription subscription;
    NotificationData connectingNotification;

    static ReconnectService create(Context context, ReconnectVpnService reconnectVpnService, ReconnectAction action,
				   StartArgumentsHelper startArgumentsHelper, ScheduledExecutorService executor,
				   ReconnectSettings reconnectSettings, ReconnectionPrefs reconnectionPrefs) {
	ReconnectService service = new ReconnectService();
	service.reconnectVpnService = reconnectVpnService;
	service.action = action;
	service.startArgumentsHelper = startArgumentsHelper;
	service.reconnectSettings = reconnectSettings;
	service.reconnectionPrefs = reconnectionPrefs;
	service.connectionObserver = reconnectSettings.inflateConnectionObserverFactory().create(context, executor);
	// Default connecting notification built from string resources, which setConnectingNotification
	// can replace.
	service.connectingNotification = new NotificationData("vpn_reconnect",
		context.getString(R.string.default_connect_channel_title),
		context.getString(R.string.default_connect_channel_description), android.R.drawable.ic_dialog_info);
	return service;
    }

    synchronized void scheduleVpnStartOnNetworkChange(VpnStartArguments arguments, String reason) {
	// Drops any earlier watch first, so only one subscription is ever active.
	cancelReconnection();
	scheduled = true;
	// Saved before watching, so the reason survives if the process dies while waiting.
	reconnectionPrefs.setPendingReason(reason);
	subscription = connectionObserver.start("ReconnectService", connectionInfo -> {
	    // Every connectivity change that finds the network up triggers a start attempt. Failures
	    // are ignored, and the next change tries again.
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
	// Starts straight away with the saved arguments, passing false for fromReconnect and ignoring
	// the result.
	action.start(arguments.virtualLocation, arguments.reason, false, arguments.appPolicy, arguments.extra,
		CompletableCallback.EMPTY);
    }

    Runnable restoreState() {
	String reason = reconnectionPrefs.getPendingReason();
	// No saved reason means nothing to restore, and the caller gets null instead of a runnable.
	if (reason == null) {
	    return null;
	}
	// Set before the runnable runs, so the service already reports a pending reconnect while the
	// arguments load.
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
	// Also clears the saved reason, so a later restoreState finds nothing.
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
