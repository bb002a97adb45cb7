/*
 * Binder stub that turns remote control calls into calls on UnifiedVpn, the listener registry and
 * the router. Commands that change the connection (start, stop, config update and permission
 * request) are queued on the executor so the binder thread returns at once, and their outcome
 * comes back through the remote callback. Queries and the remaining operations run directly on the
 * calling binder thread. Listener registration goes to the UnifiedVpnListener, and protect passes
 * socket descriptors to the router.
 */
package unified.vpn.sdk;

import android.os.*;

class IVpnControlServiceImpl extends IVpnControlService.Stub {
    final UnifiedVpn vpn;
    final VpnRouter vpnRouter;
    final UnifiedVpnListener listener;
    final DelegatedScheduledExecutorService executor;
    final Logger logger;

    IVpnControlServiceImpl(UnifiedVpn vpn, VpnRouter vpnRouter, UnifiedVpnListener listener,
			   DelegatedScheduledExecutorService executor, Logger logger) {
	this.vpn = vpn;
	this.vpnRouter = vpnRouter;
	this.listener = listener;
	this.executor = executor;
	this.logger = logger;
    }

    /**
     * Adapts a remote callback to CompletableCallback. A RemoteException, such as one from a
     * client that has died, is logged instead of thrown into the VPN code.
     */
    private CompletableCallback toCallback(IRemoteCompletableCallback callback) {
	return new CompletableCallback() {
	    public void complete() {
		try {
		    callback.onComplete();
		} catch (RemoteException e) {
		    logger.error(e);
		}
	    }

	    public void error(VpnException e) {
		try {
		    // Wrapped in ExceptionContainer so the exception can be parceled.
		    callback.onError(new ExceptionContainer(e));
		} catch (RemoteException re) {
		    logger.error(re);
		}
	    }
	};
    }

    public void start(String virtualLocation, String reason, AppPolicy appPolicy, Bundle extra,
		      IRemoteCompletableCallback callback) {
	// Remote starts always pass false for fromReconnect, which keeps them apart from starts made
	// by ReconnectService.
	executor.execute(() -> vpn.start(virtualLocation, reason, false, appPolicy, extra, toCallback(callback)));
    }

    public void stopVpn(String reason, IRemoteCompletableCallback callback) {
	executor.execute(() -> vpn.stopVpn(reason, toCallback(callback), null));
    }

    public void updateConfig(String virtualLocation, String reason, Bundle extra, IRemoteCompletableCallback callback) {
	// updateConfig and requestVpnPermission receive the remote callback unwrapped, unlike start
	// and stop.
	executor.execute(() -> vpn.updateConfig(virtualLocation, reason, extra, callback));
    }

    public void requestVpnPermission(IRemoteCompletableCallback callback) {
	executor.execute(() -> vpn.requestVpnPermission(callback));
    }

    /**
     * Getters like this one read UnifiedVpn on the binder thread rather than through the executor,
     * so they may run alongside a queued command.
     */
    public VpnState getState() {
	return vpn.getState();
    }

    public long getStartVpnTimestamp() {
	return vpn.getStartVpnTimestamp();
    }

    public TrafficStats getTrafficStats() {
	return vpn.getTrafficStats();
    }

    public ConnectionStatus getConnectionStatus() {
	return vpn.getConnectionStatus();
    }

    public VpnServiceCredentials getLastStartCredentials() {
	return vpn.getLastStartCredentials();
    }

    public String getLogDump() {
	return vpn.getLogDump();
    }

    public int getScannedConnectionsCount(String fileName) {
	return vpn.getScannedConnectionsCount(fileName);
    }

    public int getSessionScannedConnectionsCount() {
	return vpn.getSessionScannedConnectionsCount();
    }

    public void resetScannedConnectionsCount() {
	vpn.resetScannedConnectionsCount();
    }

    public void update(NotificationData notificationData) {
	vpn.update(notificationData);
    }

    public void setServerNameReported(String name) {
	vpn.setServerNameReported(name);
    }

    /**
     * Generic operations are identified by opType, with their parameters in a bundle forwarded
     * untouched.
     */
    public void callVoidOperation(int opType, Bundle params) {
	vpn.callVoidOperation(opType, params);
    }

    public Bundle callBundleOperation(int opType, Bundle params) {
	return vpn.callBundleOperation(opType, params);
    }

    public void startPerformanceTest(String ip, String config) {
	vpn.startPerformanceTest(ip, config);
    }

    public void abortPerformanceTest() {
	vpn.abortPerformanceTest();
    }

    public void crashVpn() {
	vpn.crashVpn();
    }

    public boolean establishVpnService() {
	try {
	    // Any exception is logged and reported as false, so only a boolean crosses the binder.
	    return vpn.establishVpnService();
	} catch (Exception e) {
	    logger.error(e);
	    return false;
	}
    }

    public void listenVpnState(IRemoteVpnStateListener stateListener) {
	listener.listenVpnState(stateListener);
    }

    public void listenTraffic(IRemoteTrafficListener trafficListener) {
	listener.listenTraffic(trafficListener);
    }

    public void listenMessages(IRemoteServerMessageListener messageListener) {
	listener.listenMessages(messageListener);
    }

    public void listenVpnCallback(IRemoteVpnDataCallback vpnCallback) {
	listener.listenVpnCallback(vpnCallback);
    }

    public void removeVpnStateListener(IRemoteVpnStateListener stateListener) {
	listener.removeVpnStateListener(stateListener);
    }

    public void removeTrafficListener(IRemoteTrafficListener trafficListener) {
	listener.removeTrafficListener(trafficListener);
    }

    public void removeMessageListener(IRemoteServerMessageListener messageListener) {
	listener.removeMessageListener(messageListener);
    }

    public void removeVpnCallback(IRemoteVpnDataCallback vpnCallback) {
	listener.removeVpnCallback(vpnCallback);
    }

    public boolean protect(ParcelFileDescriptor fd) {
	// Protects the raw descriptor number, and the ParcelFileDescriptor itself stays with the
	// caller.
	return vpnRouter.bypassSocket(fd.getFd());
    }
}
