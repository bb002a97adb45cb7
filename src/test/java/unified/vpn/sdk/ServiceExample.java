/*
 * Builds the service with Robolectric, binds to it through IVpnControlService and records what it
 * hears. State changes and state errors go to states; server messages, received-byte counts and
 * callback bundles go to heard, in arrival order. start and stop return through a Callback whose
 * error() waits up to 10 seconds and gives null on success.
 */
package unified.vpn.sdk;

import android.content.Intent;
import android.os.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowVpnService;

import java.net.*;
import java.util.Collections;
import java.util.concurrent.*;

/**
 * The app's part: it binds to AFVpnService and listens; session() prints one VPN session.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {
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

    public ServiceExample() throws RemoteException {
	// A null prepare result means consent already exists, so starts skip the consent activity.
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
		// Only the received count is queued; tx is dropped.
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
	// Every start uses reason m_ui and the same AppPolicy(0, empty list).
	vpn.start(location, "m_ui", new AppPolicy(0, Collections.emptyList()), extra, callback);
	return callback;
    }

    VpnException stop() throws Exception {
	Callback callback = new Callback();
	vpn.stopVpn("m_ui", callback);
	return callback.error();
    }

    /**
     * error() throws TimeoutException if neither callback arrives within 10 seconds.
     */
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

    /**
     * Runs one session against a server that writes two lines and then waits, and prints the
     * results instead of asserting them.
     */
    @Test
    public void session() throws Exception {
	ServerSocket server = new ServerSocket(0);
	new Thread(() -> {
	    try (Socket client = server.accept()) {
		client.getOutputStream().write("welcome\nyou are connected\n".getBytes());
		// Blocks until the tunnel closes its socket, which keeps the connection open for the whole
		// session.
		client.getInputStream().read();
	    } catch (Exception ignored) {
	    }
	}).start();
	System.out.println("start: " + start("127.0.0.1:" + server.getLocalPort(), new Bundle()).error());
	// Gives the two lines time to arrive before stopping.
	Thread.sleep(500);
	System.out.println("stop: " + stop());
	System.out.println("states: " + states + "\nheard: " + heard + "\nfinal state: " + vpn.getState());
    }
}
