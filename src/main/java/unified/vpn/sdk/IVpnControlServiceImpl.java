package unified.vpn.sdk;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import androidx.annotation.Nullable;

class IVpnControlServiceImpl extends IVpnControlService.Stub {
    private final UnifiedVpn vpn;
    private final VpnRouter vpnRouter;
    private final UnifiedVpnListener listener;
    private final DelegatedScheduledExecutorService executor;
    private final Logger logger;

    IVpnControlServiceImpl(UnifiedVpn vpn,
			   VpnRouter vpnRouter,
			   UnifiedVpnListener listener,
			   DelegatedScheduledExecutorService executor,
			   Logger logger) {
	this.vpn = vpn;
	this.vpnRouter = vpnRouter;
	this.listener = listener;
	this.executor = executor;
	this.logger = logger;
    }

    private CompletableCallback toCallback(IRemoteCompletableCallback callback) {
	return new CompletableCallback() {
	    @Override
	    public void complete() {
		try {
		    callback.onComplete();
		} catch (RemoteException e) {
		    logger.error(e);
		}
	    }

	    @Override
	    public void error(VpnException e) {
		try {
		    callback.onError(new ExceptionContainer(e));
		} catch (RemoteException re) {
		    logger.error(re);
		}
	    }
	};
    }

    @Override
    public void start(String virtualLocation, String reason, AppPolicy appPolicy, Bundle extra,
		      IRemoteCompletableCallback callback) {
	executor.execute(() -> vpn.start(virtualLocation, reason, false, appPolicy, extra, toCallback(callback)));
    }

    @Override
    public void stopVpn(String reason, IRemoteCompletableCallback callback) {
	executor.execute(() -> vpn.stopVpn(reason, toCallback(callback), null));
    }

    @Override
    public void updateConfig(String virtualLocation, String reason, Bundle extra, IRemoteCompletableCallback callback) {
	executor.execute(() -> vpn.updateConfig(virtualLocation, reason, extra, callback));
    }

    @Override
    public void requestVpnPermission(IRemoteCompletableCallback callback) {
	executor.execute(() -> vpn.requestVpnPermission(callback));
    }

    @Override
    public VpnState getState() {
	return vpn.getState();
    }

    @Override
    public long getStartVpnTimestamp() {
	return vpn.getStartVpnTimestamp();
    }

    @Override
    public TrafficStats getTrafficStats() {
	return vpn.getTrafficStats();
    }

    @Override
    public ConnectionStatus getConnectionStatus() {
	return vpn.getConnectionStatus();
    }

    @Nullable @Override
    public VpnServiceCredentials getLastStartCredentials() {
	return vpn.getLastStartCredentials();
    }

    @Override
    public String getLogDump() {
	return vpn.getLogDump();
    }

    @Override
    public int getScannedConnectionsCount(String fileName) {
	return vpn.getScannedConnectionsCount(fileName);
    }

    @Override
    public int getSessionScannedConnectionsCount() {
	return vpn.getSessionScannedConnectionsCount();
    }

    @Override
    public void resetScannedConnectionsCount() {
	vpn.resetScannedConnectionsCount();
    }

    @Override
    public void update(NotificationData notificationData) {
	vpn.update(notificationData);
    }

    @Override
    public void setServerNameReported(String name) {
	vpn.setServerNameReported(name);
    }

    @Override
    public void callVoidOperation(int opType, Bundle params) {
	vpn.callVoidOperation(opType, params);
    }

    @Override
    public Bundle callBundleOperation(int opType, Bundle params) {
	return vpn.callBundleOperation(opType, params);
    }

    @Override
    public void startPerformanceTest(String ip, String config) {
	vpn.startPerformanceTest(ip, config);
    }

    @Override
    public void abortPerformanceTest() {
	vpn.abortPerformanceTest();
    }

    @Override
    public void crashVpn() {
	vpn.crashVpn();
    }

    @Override
    public boolean establishVpnService() {
	try {
	    return vpn.establishVpnService();
	} catch (Exception e) {
	    logger.error(e);
	    return false;
	}
    }

    @Override
    public void listenVpnState(IRemoteVpnStateListener stateListener) {
	listener.listenVpnState(stateListener);
    }

    @Override
    public void listenTraffic(IRemoteTrafficListener trafficListener) {
	listener.listenTraffic(trafficListener);
    }

    @Override
    public void listenMessages(IRemoteServerMessageListener messageListener) {
	listener.listenMessages(messageListener);
    }

    @Override
    public void listenVpnCallback(IRemoteVpnDataCallback vpnCallback) {
	listener.listenVpnCallback(vpnCallback);
    }

    @Override
    public void removeVpnStateListener(IRemoteVpnStateListener stateListener) {
	listener.removeVpnStateListener(stateListener);
    }

    @Override
    public void removeTrafficListener(IRemoteTrafficListener trafficListener) {
	listener.removeTrafficListener(trafficListener);
    }

    @Override
    public void removeMessageListener(IRemoteServerMessageListener messageListener) {
	listener.removeMessageListener(messageListener);
    }

    @Override
    public void removeVpnCallback(IRemoteVpnDataCallback vpnCallback) {
	listener.removeVpnCallback(vpnCallback);
    }

    @Override
    public boolean protect(ParcelFileDescriptor fd) {
	return vpnRouter.bypassSocket(fd.getFd());
    }
}
