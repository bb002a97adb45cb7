package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class ConnectTest extends ServiceTest {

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
	    assertEquals(state, next(VpnState.class));
	}
	assertTrue(service.unifiedVpn.getExistingFd() > 0);
	server.send("hello");
	assertEquals("hello", messages.poll(10, TimeUnit.SECONDS));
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
	assertEquals("connection_failed", next(VpnException.class).getMessage());
	assertEquals(VpnState.IDLE, vpn.getState());
	assertEquals("invalid_location", start("", new Bundle()).getMessage());
	try (ServerSocket portal = new ServerSocket(0)) {
	    new Thread(() -> {
		try (Socket socket = portal.accept()) {
		    socket.getInputStream().read(new byte[256]);
		    socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
		} catch (Exception ignored) {
		}
	    }).start();
	    Bundle extra = new Bundle();
	    extra.putString("extra:captive-portal-url", "http://127.0.0.1:" + portal.getLocalPort() + "/generate_204");
	    assertEquals("captive_portal", start("127.0.0.1:1", extra).getMessage());
	}
	assertEquals(VpnState.IDLE, vpn.getState());
	assertNull(connect());
	assertTrue(start(server.location(), new Bundle()) instanceof WrongStateException);
	assertEquals(VpnState.CONNECTED, vpn.getState());
    }

    @Test
    public void deniedPermissionFailsTheStart() throws Exception {
	bind();
	ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
	Callback callback = new Callback();
	vpn.start("127.0.0.1:1", "m_ui", new AppPolicy(0, java.util.Collections.emptyList()), new Bundle(), callback);
	Intent request;
	while ((request = shadowOf(service).getNextStartedActivity()) == null) {
	    Thread.sleep(50);
	}
	Activity activity = Robolectric.buildActivity(StartVPNServiceShadowActivity.class, request).create().get();
	shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
	assertEquals("vpn_permission_not_granted", callback.await().getMessage());
	assertEquals(VpnState.IDLE, vpn.getState());
    }
}
