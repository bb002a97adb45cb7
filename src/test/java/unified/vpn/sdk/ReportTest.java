package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import bolts.Task;
import bolts.TaskCompletionSource;

public class ReportTest extends ServiceTest {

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
	messages.poll(10, TimeUnit.SECONDS);
	assertNull(stop());
	Bundle end = event("connection_end");
	assertEquals(start.getString("attempt_id"), end.getString("attempt_id"));
	assertTrue(end.getLong("duration") >= 0);
	assertEquals(6, end.getLong("rx_bytes"));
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
	assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void stopCancelsAWaitingStartReport() throws Exception {
	bind();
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

    @Test
    public void nextStartUsesThePreloadedCredentialsOnce() throws Exception {
	bind();
	assertNull(connect());
	assertEquals(vpn.getConnectionStatus().attemptId, vpn.getLastStartCredentials().trackingData.getString("attempt_id"));
	assertNull(stop());
	assertNull(start(server.location(), new Bundle()));
	assertEquals("", vpn.getLastStartCredentials().trackingData.getString("attempt_id"));
    }
}
