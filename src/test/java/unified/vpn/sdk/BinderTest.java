package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class BinderTest extends ServiceTest {

    @Test
    public void queriesAndCallsReachTheSessionAndTransport() throws Exception {
	bind();
	assertEquals(0, vpn.getStartVpnTimestamp());
	assertNull(connect());
	assertTrue(vpn.getStartVpnTimestamp() > 0);
	server.send("hello");
	messages.poll(10, TimeUnit.SECONDS);
	assertEquals(6, vpn.getTrafficStats().getRxBytes());
	assertEquals(1, vpn.getSessionScannedConnectionsCount());
	vpn.resetScannedConnectionsCount();
	assertEquals(0, vpn.getSessionScannedConnectionsCount());
	File scanned = File.createTempFile("scanned", ".txt");
	Files.write(scanned.toPath(), Arrays.asList("a", "b"));
	assertEquals(2, vpn.getScannedConnectionsCount(scanned.getPath()));

	vpn.setServerNameReported("edge-1");
	ConnectionStatus status = vpn.getConnectionStatus();
	VpnServiceCredentials credentials = vpn.getLastStartCredentials();
	assertEquals(credentials.trackingData.getString("attempt_id"), status.attemptId);
	assertEquals("edge-1", status.extras.getString("extra:server-name"));
	assertFalse(status.extras.getBoolean("extra:always-on"));
	assertTrue(status.extras.containsKey("android:extra:isLockdownEnabled"));
	assertEquals(server.getLocalPort(), credentials.config.getInt("port"));
	assertTrue(new String(Files.readAllBytes(new File(vpn.getLogDump()).toPath())).contains("CONNECTING_VPN -> CONNECTED"));

	Bundle params = new Bundle();
	params.putString("key", "value");
	Bundle result = vpn.callBundleOperation(7, params);
	assertEquals("value", result.getString("key"));
	assertEquals(7, result.getInt("op_type"));
	assertEquals(6, result.getLong("rx_bytes"));
	vpn.callVoidOperation(3, params);
	assertEquals("operation 3 key", server.nextLine());
	vpn.startPerformanceTest("10.0.0.1", "fast");
	assertEquals("performance start 10.0.0.1 fast", server.nextLine());
	vpn.abortPerformanceTest();
	assertEquals("performance abort", server.nextLine());
	assertTrue(vpn.establishVpnService());
    }

    @Test
    public void updateConfigMovesOnlyAConnectedSession() throws Exception {
	bind();
	Callback idle = new Callback();
	vpn.updateConfig("127.0.0.1:1", "m_ui", new Bundle(), idle);
	assertTrue(idle.await() instanceof WrongStateException);
	assertNull(connect());
	try (Server second = new Server()) {
	    Callback callback = new Callback();
	    vpn.updateConfig(second.location(), "m_ui", new Bundle(), callback);
	    assertNull(callback.await());
	    assertEquals("closed", server.nextLine());
	    second.send("from second");
	    assertEquals("from second", messages.poll(10, TimeUnit.SECONDS));
	}
    }

    @Test
    public void removedListenerHearsNothingMore() throws Exception {
	bind();
	vpn.removeVpnStateListener(stateListener);
	states.clear();
	assertNull(connect());
	assertTrue(states.isEmpty());
    }
}
