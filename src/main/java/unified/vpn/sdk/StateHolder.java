/*
 * Holds the service's changing connection state: VPN state, traffic counters, connect timestamp,
 * stopping flag and current attempt id. startConnection begins an attempt by clearing the stopping
 * flag, making a new id and zeroing traffic. stopConnection sets the flag, and setState clears it
 * again once the state moves to a starting, connected or paused state. State is read and written
 * through synchronized methods, the other fields are volatile, and connectionAttemptId is neither.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

class StateHolder {

    @NonNull
    private volatile VpnState state;
    @NonNull
    private volatile TrafficStats trafficStats = new TrafficStats(0, 0);
    private volatile long startVpnTimestamp = 0;
    private volatile boolean isStopping = false;
    @NonNull
    private ConnectionAttemptId connectionAttemptId = ConnectionAttemptId.NULL;

    public StateHolder(@NonNull final VpnState state) {
	this.state = state;
    }

    public StateHolder() {
	this(VpnState.IDLE);
    }

    private void resetTraffic() {
	trafficStats = new TrafficStats(0, 0);
    }

    @NonNull
    public TrafficStats getTrafficStats() {
	return trafficStats;
    }

    @NonNull
    public synchronized VpnState getState() {
	return state;
    }

    public synchronized void setState(@NonNull VpnState state) {
	this.state = state;
	// Entering CONNECTING_*, CONNECTED or PAUSED cancels a pending stop. For example,
	// stopConnection followed by setState(CONNECTING_VPN) leaves isStopping false.
	if (isStarting() || isStarted() || isPaused()) {
	    isStopping = false;
	}
    }

    public void updateTraffic(long txBytes, long rxBytes) {
	trafficStats = new TrafficStats(txBytes, rxBytes);
    }

    public long getStartVpnTimestamp() {
	return startVpnTimestamp;
    }

    public void onVpnConnected() {
	// 0, the starting value and what resetTimer sets, means no connect time is recorded.
	this.startVpnTimestamp = System.currentTimeMillis();
    }

    public void resetTimer() {
	this.startVpnTimestamp = 0;
    }

    @NonNull
    public ConnectionAttemptId getConnectionAttemptId() {
	return connectionAttemptId;
    }

    public void startConnection() {
	isStopping = false;
	connectionAttemptId = ConnectionAttemptId.generateId();
	resetTraffic();
    }

    public void updateConnectionId(@NonNull ConnectionAttemptId connectionAttemptId) {
	this.connectionAttemptId = connectionAttemptId;
    }

    public synchronized boolean isStarting() {
	return state == VpnState.CONNECTING_VPN ||
		state == VpnState.CONNECTING_PERMISSIONS ||
		state == VpnState.CONNECTING_CREDENTIALS;
    }

    public synchronized boolean isPaused() {
	return state == VpnState.PAUSED;
    }

    public synchronized boolean isStarted() {
	return state == VpnState.CONNECTED;
    }

    /**
     * Reads the volatile field directly, without taking the lock the other state checks use.
     */
    public boolean isIdleOrPaused() {
	return state == VpnState.PAUSED || state == VpnState.IDLE;
    }

    public boolean isStopping() {
	return isStopping;
    }

    public void stopConnection() {
	isStopping = true;
    }
}
