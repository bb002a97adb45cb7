/*
 * Fans out VPN events to remote clients over binder. Each kind of listener lives in its own
 * RemoteCallbackList, filled by the listen and remove methods, and each notify method broadcasts
 * one event to every registered listener. State listeners are told the current state from the
 * StateHolder as soon as they register, so they never wait for the next change. A RemoteException
 * from one client is logged and skipped, leaving the rest of the broadcast intact.
 */
package unified.vpn.sdk;

import android.os.*;

public class ClientNotifier {
    final Logger logger;
    final StateHolder stateHolder;
    /**
     * RemoteCallbackList drops clients whose process has died, so those need no explicit removal.
     */
    final RemoteCallbackList<IRemoteVpnStateListener> stateListeners = new RemoteCallbackList<>();
    final RemoteCallbackList<IRemoteTrafficListener> trafficListeners = new RemoteCallbackList<>();
    final RemoteCallbackList<IRemoteServerMessageListener> messageListeners = new RemoteCallbackList<>();
    final RemoteCallbackList<IRemoteVpnDataCallback> vpnCallbacks = new RemoteCallbackList<>();

    private interface RemoteCall<T> {
	void call(T listener) throws RemoteException;
    }

    ClientNotifier(Logger logger, StateHolder stateHolder) {
	this.logger = logger;
	this.stateHolder = stateHolder;
    }

    void listenVpnState(IRemoteVpnStateListener listener) {
	stateListeners.register(listener);
	// Sent only to the new listener, not to the whole list.
	call(listener, it -> it.vpnStateChanged(stateHolder.getState()));
    }

    void listenTraffic(IRemoteTrafficListener listener) {
	trafficListeners.register(listener);
    }

    void listenMessages(IRemoteServerMessageListener listener) {
	messageListeners.register(listener);
    }

    void listenVpnCallback(IRemoteVpnDataCallback callback) {
	vpnCallbacks.register(callback);
    }

    void removeVpnStateListener(IRemoteVpnStateListener listener) {
	stateListeners.unregister(listener);
    }

    void removeTrafficListener(IRemoteTrafficListener listener) {
	trafficListeners.unregister(listener);
    }

    void removeMessageListener(IRemoteServerMessageListener listener) {
	messageListeners.unregister(listener);
    }

    void removeVpnCallback(IRemoteVpnDataCallback callback) {
	vpnCallbacks.unregister(callback);
    }

    /**
     * When an error is present it follows the state change to the same listener, so clients see
     * the new state first.
     */
    void notifyState(VpnState state, VpnException error) {
	broadcast(stateListeners, listener -> {
	    listener.vpnStateChanged(state);
	    if (error != null) {
		listener.vpnError(new ExceptionContainer(error));
	    }
	});
    }

    void notifyTraffic(long txBytes, long rxBytes) {
	broadcast(trafficListeners, listener -> listener.onTrafficUpdate(txBytes, rxBytes));
    }

    void notifyServerMessage(String message) {
	broadcast(messageListeners, listener -> listener.onServerMessage(message));
    }

    void notifyVpnCall(Bundle params) {
	broadcast(vpnCallbacks, callback -> callback.onVpnCall(params));
    }

    private <T extends IInterface> void broadcast(RemoteCallbackList<T> listeners, RemoteCall<T> call) {
	// beginBroadcast can't be nested on one list, so concurrent broadcasts on the same list are
	// serialized here, and finishBroadcast must run before the next begin.
	synchronized (listeners) {
	    // beginBroadcast returns the number of live listeners, and the loop walks indexes from
	    // that count minus one down to zero.
	    for (int i = listeners.beginBroadcast() - 1; i >= 0; i--) {
		call(listeners.getBroadcastItem(i), call);
	    }
	    listeners.finishBroadcast();
	}
    }

    private <T> void call(T listener, RemoteCall<T> call) {
	try {
	    call.call(listener);
	} catch (RemoteException e) {
	    logger.error(e);
	}
    }
}
