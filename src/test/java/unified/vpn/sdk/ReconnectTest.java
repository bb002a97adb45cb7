package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

public class ReconnectTest extends ServiceTest {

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
    public void networkChangeWhileConnectedReconnects() throws Exception {
	bind();
	assertNull(connect());
	networkChanged();
	await(VpnState.PAUSED);
	assertEquals("a_network", event("connection_end").getString("reason"));
	reconnect();
    }

    @Test
    public void revokeAndStopEndIdleWithoutReconnect() throws Exception {
	bind();
	assertNull(connect());
	service.onRevoke();
	assertTrue(next(VpnException.class) instanceof VpnPermissionRevokedException);
	assertEquals(VpnState.IDLE, vpn.getState());
	networkChanged();
	assertNull(connect());
	vpn.crashVpn();
	await(VpnState.PAUSED);
	assertNull(stop());
	assertEquals(1, receivers());
	networkChanged();
	Thread.sleep(300);
	assertEquals(VpnState.IDLE, vpn.getState());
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
}
