package unified.vpn.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import bolts.Task;
import bolts.TaskCompletionSource;

/**
 * Binds to a Robolectric-created AFVpnService as an app that holds the VPN permission, with a loopback
 * TCP server as the VPN server.
 */
@RunWith(RobolectricTestRunner.class)
public class AFVpnServiceTest {
    final BlockingQueue<Object> states = new LinkedBlockingQueue<>();
    final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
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
		heard.add(message);
	    }
	});
	vpn.listenVpnCallback(new IRemoteVpnDataCallback.Stub() {
	    public void onVpnCall(Bundle params) {
		heard.add(params);
	    }
	});
    }

    /**
     * The callback's error, null when it completes.
     */
    VpnException start(String location, Bundle extra) throws Exception {
	Callback callback = new Callback();
	vpn.start(location, "m_ui", new AppPolicy(0, Collections.emptyList()), extra, callback);
	return callback.get(10, TimeUnit.SECONDS);
    }

    VpnException connect() throws Exception {
	server = new Server();
	return start(server.location(), new Bundle());
    }

    VpnException stop() throws Exception {
	Callback callback = new Callback();
	vpn.stopVpn("m_ui", callback);
	return callback.get(10, TimeUnit.SECONDS);
    }

    static <T> T next(BlockingQueue<Object> queue, Class<T> type) throws InterruptedException {
	Object item;
	do {
	    item = queue.poll(10, TimeUnit.SECONDS);
	    assertNotNull(item);
	} while (!type.isInstance(item));
	return type.cast(item);
    }

    void await(VpnState state) throws InterruptedException {
	while (next(states, VpnState.class) != state) {
	}
    }

    Bundle event(String name) throws InterruptedException {
	Bundle event;
	while (!name.equals((event = next(heard, Bundle.class)).getString("event"))) {
	}
	return event;
    }

    int receivers() {
	return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
    }

    void networkChanged() {
	service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for n connectivity receivers: the service's own, and one while a reconnect waits.
     */
    void awaitReceivers(int n) throws InterruptedException {
	for (int i = 0; i < 200 && receivers() != n; i++) {
	    Thread.sleep(50);
	}
    }

    void reconnect() throws InterruptedException {
	awaitReceivers(2);
	networkChanged();
	await(VpnState.CONNECTED);
	awaitReceivers(1);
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

	VpnException get(long timeout, TimeUnit unit) throws Exception {
	    return result.get(timeout, unit);
	}
    }

    /**
     * Its lines are what its client sends, then "closed".
     */
    static class Server extends ServerSocket {
	final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
	final CompletableFuture<Socket> client = new CompletableFuture<>();

	Server() throws IOException {
	    super(0, 50, InetAddress.getLoopbackAddress());
	    new Thread(() -> {
		try (Socket socket = accept()) {
		    client.complete(socket);
		    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		    for (String line; (line = in.readLine()) != null; ) {
			lines.add(line);
		    }
		} catch (IOException ignored) {
		}
		lines.add("closed");
	    }).start();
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

    @Test
    public void connectsCarriesServerLinesAndDisconnects() throws Exception {
	bind();
	CompletableFuture<Long> received = new CompletableFuture<>();
	vpn.listenTraffic(new IRemoteTrafficListener.Stub() {
	    public void onTrafficUpdate(long tx, long rx) {
		received.complete(rx);
	    }
	});
	assertNull(connect());
	for (VpnState state : new VpnState[]{VpnState.IDLE, VpnState.CONNECTING_PERMISSIONS,
		VpnState.CONNECTING_CREDENTIALS, VpnState.CONNECTING_VPN, VpnState.CONNECTED}) {
	    assertEquals(state, next(states, VpnState.class));
	}
	assertTrue(service.unifiedVpn.getExistingFd() > 0);
	server.send("hello");
	assertEquals("hello", next(heard, String.class));
	assertEquals(6L, (long) received.get(10, TimeUnit.SECONDS));
	assertNull(stop());
	await(VpnState.IDLE);
	assertThrows(WrongStateException.class, () -> service.unifiedVpn.getExistingFd());
	assertEquals("closed", server.nextLine());
    }

    @Test
    public void failedStartsEndIdleWithTheirReason() throws Exception {
	bind();
	ServerSocket closed = new ServerSocket(0);
	closed.close();
	assertEquals("connection_failed", start("127.0.0.1:" + closed.getLocalPort(), new Bundle()).getMessage());
	assertEquals("connection_failed", next(states, VpnException.class).getMessage());
	assertEquals(VpnState.IDLE, vpn.getState());
	assertEquals("invalid_location", start("", new Bundle()).getMessage());
	try (ServerSocket portal = new ServerSocket(0)) {
	    new Thread(() -> {
		try (Socket socket = portal.accept()) {
		    socket.getInputStream().read(new byte[256]);
		    socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
		} catch (IOException ignored) {
		}
	    }).start();
	    Bundle extra = new Bundle();
	    extra.putString("extra:captive-portal-url", "http://127.0.0.1:" + portal.getLocalPort() + "/generate_204");
	    assertEquals("captive_portal", start("127.0.0.1:1", extra).getMessage());
	}
	assertNull(connect());
	assertTrue(start(server.location(), new Bundle()) instanceof WrongStateException);
	ShadowVpnService.setPrepareResult(new Intent());
	assertNull(stop());
	Callback callback = new Callback();
	vpn.start("127.0.0.1:1", "m_ui", new AppPolicy(0, Collections.emptyList()), new Bundle(), callback);
	Intent request;
	while ((request = shadowOf(service).getNextStartedActivity()) == null) {
	    Thread.sleep(50);
	}
	Activity activity = Robolectric.buildActivity(StartVPNServiceShadowActivity.class, request).create().get();
	shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
	assertTrue(callback.get(10, TimeUnit.SECONDS) instanceof VpnPermissionNotGrantedExeption);
	assertEquals(VpnState.IDLE, vpn.getState());
    }

    @Test
    public void binderQueriesAndCallsReachTheSessionAndTransport() throws Exception {
	bind();
	assertEquals(0, vpn.getStartVpnTimestamp());
	Callback idle = new Callback();
	vpn.updateConfig("127.0.0.1:1", "m_ui", new Bundle(), idle);
	assertTrue(idle.get(10, TimeUnit.SECONDS) instanceof WrongStateException);
	assertNull(connect());
	assertTrue(vpn.getStartVpnTimestamp() > 0);
	server.send("hello");
	next(heard, String.class);
	assertEquals(6, vpn.getTrafficStats().getRxBytes());
	assertEquals(1, vpn.getSessionScannedConnectionsCount());
	vpn.resetScannedConnectionsCount();
	assertEquals(0, vpn.getSessionScannedConnectionsCount());
	File scanned = File.createTempFile("scanned", ".txt");
	Files.write(scanned.toPath(), Arrays.asList("a", "b"));
	assertEquals(2, vpn.getScannedConnectionsCount(scanned.getPath()));
	vpn.setServerNameReported("edge-1");
	ConnectionStatus status = vpn.getConnectionStatus();
	assertEquals(vpn.getLastStartCredentials().trackingData.getString("attempt_id"), status.attemptId);
	assertEquals("edge-1", status.extras.getString("extra:server-name"));
	assertFalse(status.extras.getBoolean("extra:always-on"));
	assertTrue(status.extras.containsKey("android:extra:isLockdownEnabled"));
	assertTrue(new String(Files.readAllBytes(new File(vpn.getLogDump()).toPath())).contains("VPN -> CONNECTED"));
	Bundle params = new Bundle();
	params.putString("key", "value");
	Bundle result = vpn.callBundleOperation(7, params);
	assertEquals("value", result.getString("key"));
	assertEquals(7, result.getInt("op_type"));
	assertEquals(6, result.getLong("rx_bytes"));
	vpn.callVoidOperation(3, params);
	vpn.startPerformanceTest("10.0.0.1", "fast");
	vpn.abortPerformanceTest();
	assertEquals("operation 3 key", server.nextLine());
	assertEquals("performance start 10.0.0.1 fast", server.nextLine());
	assertEquals("performance abort", server.nextLine());
	assertTrue(vpn.establishVpnService());

	vpn.removeVpnStateListener(stateListener);
	states.clear();
	try (Server second = new Server()) {
	    Callback callback = new Callback();
	    vpn.updateConfig(second.location(), "m_ui", new Bundle(), callback);
	    assertNull(callback.get(10, TimeUnit.SECONDS));
	    assertEquals("closed", server.nextLine());
	    second.send("from second");
	    assertEquals("from second", next(heard, String.class));
	}
	assertTrue(states.isEmpty());
    }

    @Test
    public void lostConnectionPausesAndReconnectsOnTheNextNetwork() throws Exception {
	bind();
	vpn.update(new NotificationData("reconnect", "Reconnecting", "Wait", android.R.drawable.ic_dialog_info));
	assertNull(connect());
	String attemptId = vpn.getConnectionStatus().attemptId;
	server.client.get().close();
	await(VpnState.PAUSED);
	reconnect();
	assertNotEquals(attemptId, vpn.getConnectionStatus().attemptId);
	event("connection_start");
	assertEquals("a_reconnect", event("connection_start").getString("reason"));
	assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel("reconnect"));
	networkChanged();
	await(VpnState.PAUSED);
	assertEquals("a_network", event("connection_end").getString("reason"));
	reconnect();
    }

    @Test
    public void killSwitchKeepsTheTunnelWhileReconnecting() throws Exception {
	bind();
	server = new Server();
	Bundle extra = new Bundle();
	extra.putBoolean("extra:kill-switch", true);
	assertNull(start(server.location(), extra));
	int fd = service.unifiedVpn.getExistingFd();
	vpn.crashVpn();
	await(VpnState.PAUSED);
	assertEquals(fd, service.unifiedVpn.getExistingFd());
	reconnect();
	assertEquals(fd, service.unifiedVpn.getExistingFd());
	assertNull(service.getSystemService(NotificationManager.class).getNotificationChannel("vpn_reconnect"));
    }

    @Test
    public void revokeAndStopEndWithoutReconnect() throws Exception {
	bind();
	assertNull(connect());
	service.onRevoke();
	assertTrue(next(states, VpnException.class) instanceof VpnPermissionRevokedException);
	assertEquals(VpnState.IDLE, vpn.getState());
	assertThrows(WrongStateException.class, () -> service.unifiedVpn.getExistingFd());
	assertEquals(1, receivers());
	assertNull(connect());
	vpn.crashVpn();
	await(VpnState.PAUSED);
	assertNull(stop());
	assertEquals(1, receivers());
    }

    @Test
    public void alwaysOnStartsFromTheSavedArguments() throws Exception {
	bind();
	service.onStartCommand(new Intent(VpnService.SERVICE_INTERFACE), 0, 1);
	assertNull(connect());
	assertNull(stop());
	service.onStartCommand(new Intent(VpnService.SERVICE_INTERFACE), 0, 2);
	await(VpnState.CONNECTED);
	assertTrue(vpn.getConnectionStatus().extras.getBoolean("extra:always-on"));
	assertTrue(new String(Files.readAllBytes(new File(vpn.getLogDump()).toPath())).contains("No start arguments"));
    }

    @Test
    public void restoredServiceStartsPausedAndReconnects() throws Exception {
	server = new Server();
	new ReconnectionPrefs(RuntimeEnvironment.getApplication()).setPendingReason("a_reconnect");
	new StartArgumentsHelper(RuntimeEnvironment.getApplication()).saveStartArguments(
		new VpnStartArguments(server.location(), "m_ui", new AppPolicy(0, Collections.emptyList()), new Bundle()));
	bind();
	assertEquals(VpnState.PAUSED, vpn.getState());
	service.onStartCommand(null, 0, 1);
	reconnect();
    }

    @Test
    public void startAndStopAreReported() throws Exception {
	bind();
	assertNull(connect());
	Bundle start = event("connection_start");
	assertEquals("m_ui", start.getString("reason"));
	assertEquals(vpn.getConnectionStatus().attemptId, start.getString("attempt_id"));
	assertTrue(start.containsKey("network_type"));
	assertEquals(server.location(), start.getBundle("tracking_data").getString("location"));
	assertEquals(Collections.singletonMap("127.0.0.1", "127.0.0.1"), start.getSerializable("domain_map"));
	assertNotNull(start.getParcelable("connection_status"));
	server.send("hello");
	next(heard, String.class);
	assertNull(stop());
	Bundle end = event("connection_end");
	assertEquals(start.getString("attempt_id"), end.getString("attempt_id"));
	assertTrue(end.getLong("duration") >= 0);
	assertEquals(6, end.getLong("rx_bytes"));
	assertNull(start(server.location(), new Bundle()));
	assertEquals("", vpn.getLastStartCredentials().trackingData.getString("attempt_id"));
    }

    @Test
    public void failedStartIsReportedWithProbesAndNoEnd() throws Exception {
	bind();
	ServerSocket closed = new ServerSocket(0);
	closed.close();
	assertNotNull(start("127.0.0.1:" + closed.getLocalPort(), new Bundle()));
	Bundle start = event("connection_start");
	assertEquals("connection_failed", start.getString("error"));
	assertEquals("server: unreachable", start.getStringArrayList("probe_results").get(1));
	assertNull(stop());
	assertNull(heard.poll(300, TimeUnit.MILLISECONDS));
	VpnServiceCredentials credentials = new VpnServiceCredentials(new Bundle(),
		new AppPolicy(0, Collections.emptyList()), new Bundle(), Collections.emptyMap());
	ServiceReporter reporter = new ServiceReporter(new StateHolder(), Executors.newSingleThreadScheduledExecutor(),
		new ServiceCredentials(service, service, new DefaultCaptivePortalChecker()),
		new ReportingExceptionHandlerImpl(), new NetworkFullProbe(() -> "wifi"), () -> "wifi",
		() -> new TaskCompletionSource<ConnectionStatus>().getTask());
	Task<EventConnectionStart> report = reporter.reportConnectionStart(new Bundle(), "m_ui",
		Task.forResult(credentials), credentials);
	reporter.stopVpn();
	assertTrue(report.isCancelled());
    }
}
