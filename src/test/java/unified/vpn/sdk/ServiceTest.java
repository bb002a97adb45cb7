package unified.vpn.sdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Binds to a Robolectric-created AFVpnService as an app that holds the VPN permission, with a loopback
 * TCP server as the VPN server. The state listener's queue holds states and errors.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTest {
    final BlockingQueue<Object> states = new LinkedBlockingQueue<>();
    final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    final BlockingQueue<Bundle> events = new LinkedBlockingQueue<>();
    final IRemoteVpnStateListener stateListener = new IRemoteVpnStateListener.Stub() {
	public void vpnStateChanged(VpnState state) {
	    states.add(state);
	}

	public void vpnError(ExceptionContainer e) {
	    states.add(e.exception);
	}
    };
    AFVpnService service;
    IVpnControlService vpn;
    Server server;

    void bind() throws Exception {
	ShadowVpnService.setPrepareResult(null);
	service = Robolectric.buildService(AFVpnService.class).create().get();
	vpn = IVpnControlService.Stub.asInterface(service.onBind(new Intent()));
	vpn.listenVpnState(stateListener);
	vpn.listenMessages(new IRemoteServerMessageListener.Stub() {
	    public void onServerMessage(String message) {
		messages.add(message);
	    }
	});
	vpn.listenVpnCallback(new IRemoteVpnDataCallback.Stub() {
	    public void onVpnCall(Bundle params) {
		events.add(params);
	    }
	});
    }

    /**
     * The callback's error, null when it completes.
     */
    VpnException start(String location, Bundle extra) throws Exception {
	Callback callback = new Callback();
	vpn.start(location, "m_ui", new AppPolicy(0, Collections.emptyList()), extra, callback);
	return callback.await();
    }

    VpnException connect() throws Exception {
	server = new Server();
	return start(server.location(), new Bundle());
    }

    VpnException stop() throws Exception {
	Callback callback = new Callback();
	vpn.stopVpn("m_ui", callback);
	return callback.await();
    }

    <T> T next(Class<T> type) throws InterruptedException {
	Object item;
	do {
	    item = states.poll(10, TimeUnit.SECONDS);
	    assertNotNull(item);
	} while (!type.isInstance(item));
	return type.cast(item);
    }

    void await(VpnState state) throws InterruptedException {
	while (next(VpnState.class) != state) {
	}
    }

    Bundle event(String name) throws InterruptedException {
	Bundle event;
	do {
	    event = events.poll(10, TimeUnit.SECONDS);
	} while (event != null && !name.equals(event.getString("event")));
	return event;
    }

    int receivers() {
	return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
    }

    /**
     * Waits for the reconnect's connectivity receiver beside the service's own, then changes the network.
     */
    void reconnect() throws InterruptedException {
	for (int i = 0; i < 200 && receivers() < 2; i++) {
	    Thread.sleep(50);
	}
	networkChanged();
	await(VpnState.CONNECTED);
    }

    void networkChanged() {
	service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeServer() throws IOException {
	if (server != null) {
	    server.close();
	}
    }

    static class Callback extends IRemoteCompletableCallback.Stub {
	final CompletableFuture<VpnException> result = new CompletableFuture<>();

	public void onComplete() {
	    result.complete(null);
	}

	public void onError(ExceptionContainer e) {
	    result.complete(e.exception);
	}

	VpnException await() throws Exception {
	    return result.get(10, TimeUnit.SECONDS);
	}
    }

    /**
     * Its lines are what clients send, and "closed" when one closes.
     */
    static class Server extends ServerSocket {
	final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
	final CompletableFuture<Socket> client = new CompletableFuture<>();

	Server() throws IOException {
	    super(0, 50, InetAddress.getLoopbackAddress());
	    new Thread(() -> {
		try {
		    while (true) {
			Socket socket = accept();
			client.complete(socket);
			new Thread(() -> read(socket)).start();
		    }
		} catch (IOException ignored) {
		}
	    }).start();
	}

	private void read(Socket socket) {
	    try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
		for (String line; (line = in.readLine()) != null; ) {
		    lines.add(line);
		}
	    } catch (IOException ignored) {
	    }
	    lines.add("closed");
	}

	String location() {
	    return "127.0.0.1:" + getLocalPort();
	}

	void send(String line) throws Exception {
	    client.get(10, TimeUnit.SECONDS).getOutputStream().write((line + "\n").getBytes());
	}

	String nextLine() throws InterruptedException {
	    return lines.poll(10, TimeUnit.SECONDS);
	}
    }
}
