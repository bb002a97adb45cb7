package unified.vpn.sdk;

interface IVpnControlService {
    void start(String virtualLocation, String reason, in AppPolicy appPolicy, in Bundle extra, IRemoteCompletableCallback callback);
    void stopVpn(String reason, IRemoteCompletableCallback callback);
    void updateConfig(String virtualLocation, String reason, in Bundle extra, IRemoteCompletableCallback callback);
    void requestVpnPermission(IRemoteCompletableCallback callback);
    VpnState getState();
    long getStartVpnTimestamp();
    TrafficStats getTrafficStats();
    ConnectionStatus getConnectionStatus();
    VpnServiceCredentials getLastStartCredentials();
    String getLogDump();
    int getScannedConnectionsCount(String fileName);
    int getSessionScannedConnectionsCount();
    void resetScannedConnectionsCount();
    void update(in NotificationData notificationData);
    void setServerNameReported(String name);
    void callVoidOperation(int opType, in Bundle params);
    Bundle callBundleOperation(int opType, in Bundle params);
    void startPerformanceTest(String ip, String config);
    void abortPerformanceTest();
    void crashVpn();
    boolean establishVpnService();
    void listenVpnState(IRemoteVpnStateListener listener);
    void listenTraffic(IRemoteTrafficListener listener);
    void listenMessages(IRemoteServerMessageListener listener);
    void listenVpnCallback(IRemoteVpnDataCallback callback);
    void removeVpnStateListener(IRemoteVpnStateListener listener);
    void removeTrafficListener(IRemoteTrafficListener listener);
    void removeMessageListener(IRemoteServerMessageListener listener);
    void removeVpnCallback(IRemoteVpnDataCallback callback);
    boolean protect(in ParcelFileDescriptor fd);
}
