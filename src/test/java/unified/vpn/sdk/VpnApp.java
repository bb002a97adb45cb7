package unified.vpn.sdk;

import android.content.Intent;
import android.os.*;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Collections;
import java.util.concurrent.*;

/**
 * The app's side: it creates AFVpnService as Android does, binds to it and listens. States and errors
 * go to states; messages, received bytes and reports go to heard.
 */
class VpnApp {
    final BlockingQueue<Object> states = new LinkedBlockingQueue<>();
    final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
    final AFVpnService service;
    final IVpnControlService vpn;
    final IRemoteVpnStateListener stateListener = new IRemoteVpnStateListener.Stub() {
	public void vpnStateChanged(VpnState state) {
	    states.add(state);
	}

	public void vpnError(ExceptionContainer e) {
	    states.add(e.exception);
	}
    };

    VpnApp() throws RemoteException {
	ShadowVpnService.setPrepareResult(null);
	service = Robolectric.buildService(AFVpnService.class).create().get();
	vpn = IVpnControlService.Stub.asInterface(service.onBind(new Intent()));
	vpn.listenVpnState(stateListener);
	vpn.listenMessages(new IRemoteServerMessageListener.Stub() {
	    public void onServerMessage(String message) {
		heard.add(message);
	    }
	});
	vpn.listenTraffic(new IRemoteTrafficListener.Stub() {
	    public void onTrafficUpdate(long tx, long rx) {
		heard.add(rx);
	    }
	});
	vpn.listenVpnCallback(new IRemoteVpnDataCallback.Stub() {
	    public void onVpnCall(Bundle params) {
		heard.add(params);
	    }
	});
    }

    Callback start(String location, Bundle extra) throws RemoteException {
	Callback callback = new Callback();
	vpn.start(location, "m_ui", new AppPolicy(0, Collections.emptyList()), extra, callback);
	return callback;
    }

    VpnException stop() throws Exception {
	Callback callback = new Callback();
	vpn.stopVpn("m_ui", callback);
	return callback.error();
    }

    static class Callback extends IRemoteCompletableCallback.Stub {
	final CompletableFuture<VpnException> result = new CompletableFuture<>();

	public void onComplete() {
	    result.complete(null);
	}

	public void onError(ExceptionContainer e) {
	    result.complete(e.exception);
	}

	VpnException error() throws Exception {
	    return result.get(10, TimeUnit.SECONDS);
	}
    }
}
