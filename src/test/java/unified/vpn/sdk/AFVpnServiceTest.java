/*
 * Robolectric tests that drive the bound service through a ServiceExample client, using a loopback
 * ServerSocket whose host:port is the virtual location. Each test gets a fresh client in bind and
 * stops it and closes the server afterwards. The helpers read the client's queues: next skips
 * items of other types and fails after 10 quiet seconds, await reads states until a given one, and
 * event reads callback bundles until a named one. Connected tests accept the tunnel's socket on
 * the server, then write lines to it or close it to simulate traffic or a lost server.
 */
package unified.vpn.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unified.vpn.sdk.VpnState.*;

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

import unified.vpn.sdk.ServiceExample.Callback;

@RunWith(RobolectricTestRunner.class)
public class AFVpnServiceTest {
    /**
     * Port 0 picks a free port; the backlog of 9 lets connection attempts queue before accept
     * runs.
     */
    final ServerSocket server = new ServerSocket(0, 9, InetAddress.getLoopbackAddress());
    final String location = "127.0.0.1:" + server.getLocalPort();
    Socket client;
    ServiceExample app;
    AFVpnService service;
    IVpnControlService vpn;

    public AFVpnServiceTest() throws IOException {
    }

    @Before
    public void bind() throws Exception {
	app = new ServiceExample();
	service = app.service;
	vpn = app.vpn;
    }

    @After
    public void stopAndCloseServer() throws Exception {
	app.stop();
	server.close();
    }

    /**
     * Waits for the start callback, then accepts the tunnel's connection; after a failed start,
     * accept would block.
     */
    VpnException connect(Bundle extra) throws Exception {
	VpnException error = app.start(location, extra).error();
	client = server.accept();
	return error;
    }

    /**
     * Items of other types are dropped, not requeued, so later reads for those types won't see
     * them.
     */
    static <T> T next(BlockingQueue<Object> queue, Class<T> type) throws Exception {
	Object item;
	do {
	    assertNotNull(item = queue.poll(10, TimeUnit.SECONDS));
	} while (!type.isInstance(item));
	return type.cast(item);
    }

    void await(VpnState state) throws Exception {
	while (next(app.states, VpnState.class) != state) {
	}
    }

    Bundle event(String name) throws Exception {
	Bundle event;
	while (!name.equals((event = next(app.heard, Bundle.class)).getString("event"))) {
	}
	return event;
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 seconds), until the application has n
     * registered receivers; it does not fail if the count is never reached.
     */
    void awaitReceivers(int n) throws Exception {
	for (int i = 0; i < 200 && shadowOf(service.getApplication()).getRegisteredReceivers().size() != n; i++) {
	    Thread.sleep(50);
	}
    }

    /**
     * Running the main looper makes registered receivers handle the broadcast before this returns.
     */
    void networkChanged() {
	service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One reconnect cycle: wait for PAUSED and two receivers, trigger a network change, then wait
     * for CONNECTED and for the count to drop back to one.
     */
    void reconnect() throws Exception {
	await(PAUSED);
	awaitReceivers(2);
	networkChanged();
	await(CONNECTED);
	awaitReceivers(1);
    }

    @Test
    public void connectsCarriesServerLinesReportsAndDisconnects() throws Exception {
	assertNull(connect(new Bundle()));
	// The first five states in order: IDLE, CONNECTING_PERMISSIONS, CONNECTING_CREDENTIALS,
	// CONNECTING_VPN, CONNECTED.
	for (VpnState state : Arrays.copyOf(VpnState.values(), 5)) {
	    assertEquals(state, next(app.states, VpnState.class));
	}
	assertTrue(service.unifiedVpn.getExistingFd() > 0 && vpn.getStartVpnTimestamp() > 0);
	vpn.setServerNameReported("edge-1");
	ConnectionStatus status = vpn.getConnectionStatus();
	assertEquals("edge-1", status.extras.getString("extra:server-name"));
	Bundle start = event("connection_start");
	assertEquals(status.attemptId, start.getString("attempt_id"));
	assertEquals(location, start.getBundle("tracking_data").getString("location"));
	// The six bytes, newline included, come back as a received-byte count, then the line without
	// its newline as a server message.
	client.getOutputStream().write("hello\n".getBytes());
	assertEquals(6L, (long) next(app.heard, Long.class));
	assertEquals("hello", next(app.heard, String.class));
	assertTrue(Files.readAllLines(Paths.get(vpn.getLogDump())).contains("AFVpnService: State CONNECTING_VPN -> CONNECTED"));
	assertNull(app.stop());
	await(IDLE);
	assertEquals(status.attemptId, event("connection_end").getString("attempt_id"));
	// After stop there is no descriptor, so getExistingFd throws; read giving -1 shows the server
	// saw the tunnel socket close.
	assertThrows(WrongStateException.class, () -> service.unifiedVpn.getExistingFd());
	assertEquals(-1, client.getInputStream().read());
    }

    @Test
    public void failedStartsEndIdleWithTheirReason() throws Exception {
	Callback callback = new Callback();
	// updateConfig before any start fails with WrongStateException.
	vpn.updateConfig(location, "m_ui", new Bundle(), callback);
	assertTrue(callback.error() instanceof WrongStateException);
	// Nothing listens on loopback port 1 here, so the start fails with connection_failed, sent
	// both to the callback and as a state error.
	assertEquals("connection_failed", app.start("127.0.0.1:1", new Bundle()).error().getMessage());
	assertEquals("connection_failed", next(app.states, VpnException.class).getMessage());
	assertEquals("unreachable", event("connection_start").getStringArrayList("probe_results").get(1));
	// An empty location has no colon, so loading fails with invalid_location.
	assertEquals("invalid_location", app.start("", new Bundle()).error().getMessage());
	Bundle extra = new Bundle();
	// The captive portal URL points at the test server, which answers with status 200, and the
	// start fails with captive_portal.
	extra.putString("extra:captive-portal-url", "http://" + location + "/generate_204");
	callback = app.start("127.0.0.1:1", extra);
	server.accept().getOutputStream().write("HTTP/1.0 200 OK\n".getBytes());
	assertEquals("captive_portal", callback.error().getMessage());
	// A non-null prepare result means consent is needed, so start launches
	// StartVPNServiceShadowActivity; the test waits for that launch.
	ShadowVpnService.setPrepareResult(new Intent());
	callback = app.start(location, new Bundle());
	while (shadowOf(service).getNextStartedActivity() == null) {
	    Thread.sleep(50);
	}
	// The new activity's onCreate asks for consent, and the cancelled result fails the pending
	// start, leaving the service IDLE.
	Robolectric.buildActivity(StartVPNServiceShadowActivity.class).create().get()
		.onActivityResult(1, Activity.RESULT_CANCELED, null);
	assertTrue(callback.error() instanceof VpnPermissionNotGrantedExeption);
	assertEquals(IDLE, vpn.getState());
    }

    @Test
    public void connectedSessionMovesServersAndStartsAgainFromThePreload() throws Exception {
	assertNull(connect(new Bundle()));
	// A second start while connected fails with WrongStateException.
	assertTrue(app.start(location, new Bundle()).error() instanceof WrongStateException);
	vpn.removeVpnStateListener(app.stateListener);
	app.states.clear();
	try (ServerSocket second = new ServerSocket(0)) {
	    Callback callback = new Callback();
	    // Moving to the second server closes the first tunnel socket (read gives -1) and connects
	    // to the second, whose line arrives as a server message.
	    vpn.updateConfig("127.0.0.1:" + second.getLocalPort(), "m_ui", new Bundle(), callback);
	    assertNull(callback.error());
	    assertEquals(-1, client.getInputStream().read());
	    second.accept().getOutputStream().write("from second\n".getBytes());
	    assertEquals("from second", next(app.heard, String.class));
	}
	assertTrue(app.states.isEmpty());
	assertNull(app.stop());
	assertNull(app.start(location, new Bundle()).error());
	assertEquals("", vpn.getLastStartCredentials().trackingData.getString("attempt_id"));
    }

    @Test
    public void lostConnectionOrNetworkChangeReconnectsAndRevokeEnds() throws Exception {
	assertNull(connect(new Bundle()));
	String attemptId = vpn.getConnectionStatus().attemptId;
	// Closing the server's side makes the transport fail; the session pauses and reconnects under
	// a new attempt id.
	client.close();
	reconnect();
	assertNotEquals(attemptId, vpn.getConnectionStatus().attemptId);
	// The first connection_start event is from the original connect, the second from the
	// reconnect, with reason a_reconnect.
	event("connection_start");
	assertEquals("a_reconnect", event("connection_start").getString("reason"));
	// A network change while connected also goes through a pause and reconnect, and the old
	// session ends with reason a_network.
	networkChanged();
	reconnect();
	assertEquals("a_network", event("connection_end").getString("reason"));
	// crashVpn leads to PAUSED, and stop from PAUSED brings the receiver count back to one.
	vpn.crashVpn();
	await(PAUSED);
	assertNull(app.stop());
	awaitReceivers(1);
	Bundle extra = new Bundle();
	// With the kill switch on, a reconnect keeps the same tunnel descriptor.
	extra.putBoolean("extra:kill-switch", true);
	assertNull(app.start(location, extra).error());
	int fd = service.unifiedVpn.getExistingFd();
	vpn.crashVpn();
	reconnect();
	assertEquals(fd, service.unifiedVpn.getExistingFd());
	// onRevoke sends a VpnPermissionRevokedException to clients and ends in IDLE.
	service.onRevoke();
	assertTrue(next(app.states, VpnException.class) instanceof VpnPermissionRevokedException);
	assertEquals(IDLE, vpn.getState());
    }

    @Test
    public void alwaysOnAndRestoreStartFromTheSavedArguments() throws Exception {
	assertNull(connect(new Bundle()));
	assertNull(app.stop());
	app.states.clear();
	// A start command with the VpnService action, as used for always-on VPN, connects from the
	// saved arguments and marks the status extras always-on.
	service.onStartCommand(new Intent(VpnService.SERVICE_INTERFACE), 0, 2);
	await(CONNECTED);
	assertTrue(vpn.getConnectionStatus().extras.getBoolean("extra:always-on"));
	assertNull(app.stop());
	// With a pending reconnect reason saved, a fresh service comes up PAUSED; a start command with
	// a null intent then connects after a network change.
	new ReconnectionPrefs(service).setPendingReason("a_reconnect");
	bind();
	assertEquals(PAUSED, vpn.getState());
	service.onStartCommand(null, 0, 1);
	awaitReceivers(3);
	networkChanged();
	await(CONNECTED);
    }
}
