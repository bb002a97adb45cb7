/*
 * Drives one VPN session's lifecycle. start runs permissions, the captive portal check and
 * credential loading as a chain of bolts tasks on executor, then hands the credentials to the
 * VpnTransport and the ControlListener; stop and onVpnDisconnected tear the session down. Every
 * state change goes through changeVpnState, which writes the StateHolder and tells clients through
 * ClientNotifier. stop cancels the same CancellationTokenSource the start chain runs under, so an
 * unfinished start is abandoned. lastStartCredentials and startReport carry the session's
 * credentials and its start report between start, updateConfig and the end report.
 */
package unified.vpn.sdk;

import android.content.*;
import android.os.*;

import java.util.concurrent.*;

import bolts.*;

class ServiceControl implements VpnTransport.Listener {

    /**
     * Hooks called by this class: startConnection just before the transport starts,
     * closeFileDescriptor and stopConnection on teardown, performReconnection after a transport
     * failure.
     */
    interface ControlListener {
	void startConnection(VpnStartArguments startArguments);

	void stopConnection();

	void closeFileDescriptor();

	void performReconnection();
    }

    final ServiceCredentials serviceCredentials;
    final Logger logger;
    final StateHolder stateHolder;
    final ClientNotifier clientNotifier;
    final ServiceReporter serviceReporter;
    final ControlListener controlListener;
    final StartArgumentsHelper startArgumentsHelper;
    final ServicePermissions servicePermissions;
    final ReconnectService reconnectService;
    final VpnTransport vpnTransport;
    final Executor executor;
    final ControllableVpnRouter probeVpnRouter;
    final ControllableVpnRouter cpVpnRouter;
    /**
     * Replaced on each start. stop cancels it, so every token-bound step of a start still in
     * flight is skipped and the chain ends in the cancelled branch.
     */
    volatile CancellationTokenSource startTokenSource = new CancellationTokenSource();
    /**
     * Set once loading succeeds, cleared at each start, and replaced after a successful
     * updateConfig.
     */
    volatile VpnServiceCredentials lastStartCredentials;
    /**
     * Start report of the connected session; reportEnd takes and clears it, so each successful
     * start gets at most one end report.
     */
    volatile Task<EventConnectionStart> startReport;

    ServiceControl(Context context, ServiceCredentials serviceCredentials, Logger logger,
		   StateHolder stateHolder, TransportErrorCollector transportErrorCollector,
		   ClientNotifier clientNotifier, ServiceReporter serviceReporter,
		   VpnTunFactory vpnTunFactory, ControlListener controlListener,
		   StartArgumentsHelper startArgumentsHelper, ServicePermissions servicePermissions,
		   ReconnectService reconnectService, VpnTransport vpnTransport, Executor executor,
		   ScheduledExecutorService scheduledExecutor, ControllableVpnRouter probeVpnRouter,
		   ControllableVpnRouter cpVpnRouter) {
	this.serviceCredentials = serviceCredentials;
	this.logger = logger;
	this.stateHolder = stateHolder;
	this.clientNotifier = clientNotifier;
	this.serviceReporter = serviceReporter;
	this.controlListener = controlListener;
	this.startArgumentsHelper = startArgumentsHelper;
	this.servicePermissions = servicePermissions;
	this.reconnectService = reconnectService;
	this.vpnTransport = vpnTransport;
	this.executor = executor;
	this.probeVpnRouter = probeVpnRouter;
	this.cpVpnRouter = cpVpnRouter;
	// From here on, traffic and server-message callbacks from the transport reach clients through
	// this object.
	vpnTransport.setListener(this);
    }

    void start(String virtualLocation, String reason, boolean fromReconnect, AppPolicy appPolicy,
	       Bundle extra, CompletableCallback callback) {
	// Only IDLE or PAUSED may start; otherwise the callback gets a WrongStateException naming the
	// current state and nothing changes.
	if (!stateHolder.isIdleOrPaused()) {
	    callback.error(new WrongStateException("start in " + stateHolder.getState()));
	    return;
	}
	// When fromReconnect is false, any pending reconnection is cancelled so it can't start a
	// second session.
	if (!fromReconnect) {
	    reconnectService.cancelReconnection();
	}
	stateHolder.startConnection();
	VpnStartArguments arguments = new VpnStartArguments(virtualLocation, reason, appPolicy, extra);
	// Saved before any step runs, so loadStartArgumentsTask can return them even if this attempt
	// fails.
	startArgumentsHelper.saveStartArguments(arguments);
	// A fresh token for this attempt; old credentials are dropped so a failure report for this
	// attempt doesn't carry the previous session's.
	startTokenSource = new CancellationTokenSource();
	lastStartCredentials = null;
	CancellationToken token = startTokenSource.getToken();
	// Routers are enabled before the chain starts; stop disables them again.
	setRoutersEnabled(true);
	changeVpnState(VpnState.CONNECTING_PERMISSIONS, true);
	// Each step runs on executor under token, so a failure or a cancel skips the remaining steps
	// and goes straight to the continueWith.
	servicePermissions.start(token).onSuccessTask(task -> {
	    changeVpnState(VpnState.CONNECTING_CREDENTIALS, true);
	    return serviceCredentials.checkCaptivePortal(extra, token);
	}, executor, token).onSuccessTask(task -> serviceCredentials.loadCredentials(virtualLocation,
		vpnTransport.getTransportName(), stateHolder.getConnectionAttemptId(), appPolicy, extra, false, token),
		executor, token).onSuccess(task -> {
	    // Stored before startVpn, so a failure inside the transport start is still reported with
	    // the loaded credentials.
	    lastStartCredentials = task.getResult();
	    changeVpnState(VpnState.CONNECTING_VPN, true);
	    controlListener.startConnection(arguments);
	    // If startVpn throws, this task faults and the failure branch below stops the transport.
	    vpnTransport.startVpn(task.getResult());
	    return task.getResult();
	}, executor, token).continueWith(task -> {
	    // Failure or cancel: report the failed start, stop the transport, close the descriptor and
	    // go IDLE with the error before the caller's callback fires.
	    if (task.isFaulted() || task.isCancelled()) {
		// A cancelled chain, for example after stop, has no error, so one with message "cancelled"
		// is made.
		VpnException error = task.isFaulted() ? VpnException.cast(task.getError()) : new VpnException("cancelled");
		// This report is not kept in startReport, so a failed attempt never gets an end report.
		sendStartReport(serviceReporter.reportConnectionStart(extra, reason, Task.forError(error),
			lastStartCredentials));
		vpnTransport.stopVpn();
		controlListener.closeFileDescriptor();
		changeVpnState(VpnState.IDLE, true, error);
		callback.error(error);
	    } else {
		stateHolder.onVpnConnected();
		changeVpnState(VpnState.CONNECTED, true);
		// Kept so reportEnd can chain the matching end report onto it.
		startReport = sendStartReport(serviceReporter.reportConnectionStart(extra, reason, task,
			lastStartCredentials));
		// Preloading is requested only after a successful connect.
		serviceCredentials.requestPreloadCredentialsAfterSuccessfulConnect(task, virtualLocation, extra);
		callback.complete();
	    }
	    return null;
	}, executor);
    }

    void stop(@TrackingConstants.GprReason String reason, CompletableCallback callback, Exception e) {
	// These cancellations always run, even when already IDLE, so a start still in its permission
	// or credential steps is abandoned.
	reconnectService.cancelReconnection();
	servicePermissions.stop();
	serviceCredentials.cancelLoad();
	serviceReporter.stopVpn();
	startTokenSource.cancel();
	// Nothing to tear down: the callback completes and no state change is sent.
	if (stateHolder.getState() == VpnState.IDLE) {
	    callback.complete();
	    return;
	}
	// Teardown order: transport, descriptor, routers, end report, listener, timer, then IDLE with
	// the cause (if any) sent to clients.
	stateHolder.stopConnection();
	vpnTransport.stopVpn();
	controlListener.closeFileDescriptor();
	setRoutersEnabled(false);
	reportEnd(reason, e);
	controlListener.stopConnection();
	stateHolder.resetTimer();
	changeVpnState(VpnState.IDLE, true, e == null ? null : VpnException.cast(e));
	callback.complete();
    }

    void updateConfig(String virtualLocation, String reason, Bundle extra, IRemoteCompletableCallback callback) {
	// Read once so the started check and the app policy come from the same value.
	VpnServiceCredentials current = lastStartCredentials;
	// The reload reuses the app policy of the running session and runs with no cancellation token;
	// without a running session the result is a WrongStateException.
	Task<VpnServiceCredentials> load = stateHolder.isStarted() && current != null
		? serviceCredentials.loadCredentials(virtualLocation, vpnTransport.getTransportName(),
		stateHolder.getConnectionAttemptId(), current.appPolicy, extra, false, null)
		: Task.forError(new WrongStateException("updateConfig in " + stateHolder.getState()));
	// The transport is updated first, so if its updateConfig throws, lastStartCredentials keeps
	// the old value.
	load.onSuccess(task -> {
	    vpnTransport.updateConfig(task.getResult());
	    lastStartCredentials = task.getResult();
	    return null;
	}, executor).continueWith(task -> {
	    if (task.isFaulted()) {
		callback.onError(new ExceptionContainer(VpnException.cast(task.getError())));
	    } else {
		callback.onComplete();
	    }
	    return null;
	});
    }

    void onVpnDisconnected(VpnException e, ConnectionAttemptId connectionAttemptId) {
	// Errors that arrive while stopping, idle or paused, or that carry another connection
	// attempt's id, are only logged.
	if (stateHolder.isStopping() || stateHolder.isIdleOrPaused()
		|| (connectionAttemptId != null && connectionAttemptId != stateHolder.getConnectionAttemptId())) {
	    logger.debug("Transport error ignored: %s", e.getMessage());
	} else if (e instanceof VpnPermissionRevokedException) {
	    stop("a_error", CompletableCallback.EMPTY, e);
	} else {
	    vpnTransport.stopVpn();
	    reportEnd(e.getMessage(), e);
	    // Unlike stop, this path leaves the routers enabled, the descriptor open and
	    // lastStartCredentials set before asking for a reconnection.
	    changeVpnState(reconnectService.usePausedState() ? VpnState.PAUSED : VpnState.IDLE, true, e);
	    controlListener.performReconnection();
	}
    }

    void changeVpnState(VpnState state, boolean notifyClients) {
	changeVpnState(state, notifyClients, null);
    }

    /**
     * Logged before setState so the line reads old -> new; clients get the error along with the
     * new state.
     */
    private void changeVpnState(VpnState state, boolean notifyClients, VpnException error) {
	logger.debug("State %s -> %s", stateHolder.getState(), state);
	stateHolder.setState(state);
	if (notifyClients) {
	    clientNotifier.notifyState(state, error);
	}
    }

    VpnServiceCredentials getLastStartCredentials() {
	return lastStartCredentials;
    }

    /**
     * Counters go to the StateHolder first, then the same values go to clients.
     */
    public void onTrafficUpdate(long txBytes, long rxBytes) {
	stateHolder.updateTraffic(txBytes, rxBytes);
	clientNotifier.notifyTraffic(txBytes, rxBytes);
    }

    public void onServerMessage(String message) {
	clientNotifier.notifyServerMessage(message);
    }

    private void setRoutersEnabled(boolean enabled) {
	probeVpnRouter.setEnabled(enabled);
	cpVpnRouter.setEnabled(enabled);
    }

    /**
     * Forwards the report's params to clients once it succeeds and returns the same task so start
     * can keep it; a failed report notifies nobody.
     */
    private Task<EventConnectionStart> sendStartReport(Task<EventConnectionStart> report) {
	report.onSuccess(task -> {
	    clientNotifier.notifyVpnCall(task.getResult().params);
	    return null;
	});
	return report;
    }

    /**
     * Takes and clears startReport first, so a second call sends nothing. The end report waits for
     * the start report whether it succeeded or not; a failed one gives a null result, passed on
     * with false as the first argument. The end report's params then go to clients if it succeeds.
     */
    private void reportEnd(String reason, Exception e) {
	Task<EventConnectionStart> report = startReport;
	startReport = null;
	if (report != null) {
	    report.continueWithTask(task -> serviceReporter.reportConnectionEnd(task.getResult() != null,
		    task.getResult(), reason, e)).onSuccess(task -> {
		clientNotifier.notifyVpnCall(task.getResult().params);
		return null;
	    });
	}
    }
}
