package unified.vpn.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.*;
import android.os.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowVpnService;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import bolts.*;

@RunWith(RobolectricTestRunner.class)
public class AFVpnServiceTest {
    final ServerSocket server = new ServerSocket(0, 9, InetAddress.getLoopbackAddress());
    final String location = "127.0.0.1:" + server.getLocalPort();
    Socket client;
    VpnApp app;
    AFVpnService service;
    IVpnControlService vpn;

    public AFVpnServiceTest() throws IOException {
    }

    @Before
    public void bind() throws Exception {
	app = new VpnApp();
	service = app.service;
	vpn = app.vpn;
    }

    @After
    public void stopAndCloseServer() throws Exception {
	app.stop();
	server.close();
    }

    VpnException connect(Bundle extra) throws Exception {
	VpnException error = app.start(location, extra).error();
	client = server.accept();
	return error;
    }

    static <T> T next(BlockingQueue<Object> queue, Class<T> type) throws InterruptedException {
	Object item;
	do {
	    assertNotNull(item = queue.poll(10, TimeUnit.SECONDS));
	} while (!type.isInstance(item));
	return type.cast(item);
    }

    void await(VpnState state) throws InterruptedException {
	while (next(app.states, VpnState.class) != state) {
	}
    }

    Bundle event(String name) throws InterruptedException {
	Bundle event;
	while (!name.equals((event = next(app.heard, Bundle.class)).getString("event"))) {
	}
	return event;
    }

    String send(String line) throws Exception {
	client.getOutputStream().write((line + "\n").getBytes());
	return next(app.heard, String.class);
    }

    // The service's own connectivity receiver, and one more while a reconnect waits.
    void awaitReceivers(int n) throws InterruptedException {
	for (int i = 0; i < 200 && shadowOf(service.getApplication()).getRegisteredReceivers().size() != n; i++) {
	    Thread.sleep(50);
	}
    }

    void networkChanged() {
	service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	shadowOf(Looper.getMainLooper()).idle();
    }

    void reconnect() throws InterruptedException {
	await(VpnState.PAUSED);
	awaitReceivers(2);
	networkChanged();
	await(VpnState.CONNECTED);
	awaitReceivers(1);
    }

    @Test
    public void connectsCarriesServerLinesAndDisconnects() throws Exception {
	assertNull(connect(new Bundle()));
	for (VpnState state : Arrays.copyOf(VpnState.values(), 5)) {
	    assertEquals(state, next(app.states, VpnState.class));
	}
	assertTrue(service.unifiedVpn.getExistingFd() > 0);
	client.getOutputStream().write("hello\n".getBytes());
	assertEquals(6L, (long) next(app.heard, Long.class));
	assertEquals("hello", next(app.heard, String.class));
	assertNull(app.stop());
	await(VpnState.IDLE);
	assertThrows(WrongStateException.class, () -> service.unifiedVpn.getExistingFd());
	assertEquals(-1, client.getInputStream().read());
    }

    @Test
    public void failedStartsEndIdleWithTheirReason() throws Exception {
	assertEquals("connection_failed", app.start("127.0.0.1:1", new Bundle()).error().getMessage());
	assertEquals("connection_failed", next(app.states, VpnException.class).getMessage());
	assertEquals("server: unreachable", event("connection_start").getStringArrayList("probe_results").get(1));
	assertEquals("invalid_location", app.start("", new Bundle()).error().getMessage());
	Bundle extra = new Bundle();
	extra.putString("extra:captive-portal-url", "http://" + location + "/generate_204");
	VpnApp.Callback callback = app.start("127.0.0.1:1", extra);
	server.accept().getOutputStream().write("HTTP/1.0 200 OK\n".getBytes());
	assertEquals("captive_portal", callback.error().getMessage());
	ShadowVpnService.setPrepareResult(new Intent());
	callback = app.start(location, new Bundle());
	Intent request;
	while ((request = shadowOf(service).getNextStartedActivity()) == null) {
	    Thread.sleep(50);
	}
	Activity activity = Robolectric.buildActivity(StartVPNServiceShadowActivity.class, request).create().get();
	shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
	assertTrue(callback.error() instanceof VpnPermissionNotGrantedExeption);
	assertEquals(VpnState.IDLE, vpn.getState());
    }

    @Test
    public void binderQueriesAndCallsReachTheSession() throws Exception {
	VpnApp.Callback callback = new VpnApp.Callback();
	vpn.updateConfig(location, "m_ui", new Bundle(), callback);
	assertTrue(callback.error() instanceof WrongStateException);
	assertNull(connect(new Bundle()));
	assertTrue(app.start(location, new Bundle()).error() instanceof WrongStateException);
	assertTrue(vpn.getStartVpnTimestamp() > 0);
	send("hello");
	assertEquals(6, vpn.getTrafficStats().getRxBytes());
	assertEquals(6, vpn.callBundleOperation(7, new Bundle()).getLong("rx_bytes"));
	vpn.setServerNameReported("edge-1");
	ConnectionStatus status = vpn.getConnectionStatus();
	assertEquals(vpn.getLastStartCredentials().trackingData.getString("attempt_id"), status.attemptId);
	assertEquals("edge-1", status.extras.getString("extra:server-name"));
	String dump = vpn.getLogDump();
	assertTrue(Files.readAllLines(Paths.get(dump)).contains("AFVpnService: State CONNECTING_VPN -> CONNECTED"));
	assertTrue(vpn.establishVpnService());
	vpn.removeVpnStateListener(app.stateListener);
	app.states.clear();
	try (ServerSocket second = new ServerSocket(0)) {
	    callback = new VpnApp.Callback();
	    vpn.updateConfig("127.0.0.1:" + second.getLocalPort(), "m_ui", new Bundle(), callback);
	    assertNull(callback.error());
	    assertEquals(-1, client.getInputStream().read());
	    client = second.accept();
	    assertEquals("from second", send("from second"));
	}
	assertTrue(app.states.isEmpty());
    }

    @Test
    public void lostConnectionOrNetworkChangePausesAndReconnects() throws Exception {
	vpn.update(new NotificationData("reconnect", "Reconnecting", "Wait", android.R.drawable.ic_dialog_info));
	assertNull(connect(new Bundle()));
	String attemptId = vpn.getConnectionStatus().attemptId;
	client.close();
	reconnect();
	assertNotEquals(attemptId, vpn.getConnectionStatus().attemptId);
	event("connection_start");
	assertEquals("a_reconnect", event("connection_start").getString("reason"));
	assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel("reconnect"));
	networkChanged();
	reconnect();
	assertEquals("a_network", event("connection_end").getString("reason"));
	vpn.crashVpn();
	await(VpnState.PAUSED);
	assertNull(app.stop());
	awaitReceivers(1);
    }

    @Test
    public void killSwitchKeepsTheTunnelUntilRevoked() throws Exception {
	Bundle extra = new Bundle();
	extra.putBoolean("extra:kill-switch", true);
	assertNull(connect(extra));
	int fd = service.unifiedVpn.getExistingFd();
	vpn.crashVpn();
	reconnect();
	assertEquals(fd, service.unifiedVpn.getExistingFd());
	assertNull(service.getSystemService(NotificationManager.class).getNotificationChannel("vpn_reconnect"));
	service.onRevoke();
	assertTrue(next(app.states, VpnException.class) instanceof VpnPermissionRevokedException);
	assertEquals(VpnState.IDLE, vpn.getState());
    }

    @Test
    public void alwaysOnAndRestoreStartFromTheSavedArguments() throws Exception {
	service.onStartCommand(new Intent(VpnService.SERVICE_INTERFACE), 0, 1);
	Thread.sleep(300);
	assertNull(connect(new Bundle()));
	assertNull(app.stop());
	app.states.clear();
	service.onStartCommand(new Intent(VpnService.SERVICE_INTERFACE), 0, 2);
	await(VpnState.CONNECTED);
	assertTrue(vpn.getConnectionStatus().extras.getBoolean("extra:always-on"));
	assertNull(app.stop());
	new ReconnectionPrefs(service).setPendingReason("a_reconnect");
	bind();
	assertEquals(VpnState.PAUSED, vpn.getState());
	service.onStartCommand(null, 0, 1);
	awaitReceivers(3);
	networkChanged();
	await(VpnState.CONNECTED);
    }

    @Test
    public void startAndStopAreReportedAndTheNextStartIsPreloaded() throws Exception {
	assertNull(connect(new Bundle()));
	Bundle start = event("connection_start");
	assertEquals(vpn.getConnectionStatus().attemptId, start.getString("attempt_id"));
	assertEquals(location, start.getBundle("tracking_data").getString("location"));
	assertTrue(start.containsKey("domain_map") && start.containsKey("connection_status"));
	send("hello");
	assertNull(app.stop());
	Bundle end = event("connection_end");
	assertEquals(start.getString("attempt_id"), end.getString("attempt_id"));
	assertEquals(6, end.getLong("rx_bytes"));
	assertNull(app.start(location, new Bundle()).error());
	VpnServiceCredentials credentials = vpn.getLastStartCredentials();
	assertEquals("", credentials.trackingData.getString("attempt_id"));
	ServiceReporter reporter = new ServiceReporter(new StateHolder(), Executors.newSingleThreadScheduledExecutor(),
		null, null, null, () -> "wifi", () -> new TaskCompletionSource<ConnectionStatus>().getTask());
	Task<EventConnectionStart> report = reporter.reportConnectionStart(new Bundle(), "m_ui",
		Task.forResult(credentials), credentials);
	reporter.stopVpn();
	assertTrue(report.isCancelled());
    }
}
