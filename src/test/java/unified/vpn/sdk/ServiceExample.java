package unified.vpn.sdk;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowVpnService;

import java.net.*;
import java.util.Collections;

/**
 * An app's VPN session: bind, listen, start to a local server that sends a few lines, stop.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {

    @Test
    public void session() throws Exception {
	try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
	    new Thread(() -> {
		try (Socket client = server.accept()) {
		    client.getOutputStream().write("welcome\nyou are connected\n".getBytes());
		    client.getInputStream().read();
		} catch (Exception ignored) {
		}
	    }).start();
	    ShadowVpnService.setPrepareResult(null);
	    AFVpnService service = Robolectric.buildService(AFVpnService.class).create().get();
	    IVpnControlService vpn = IVpnControlService.Stub.asInterface(service.onBind(new Intent()));
	    vpn.listenVpnState(new IRemoteVpnStateListener.Stub() {
		public void vpnStateChanged(VpnState state) {
		    System.out.println("state: " + state);
		}

		public void vpnError(ExceptionContainer e) {
		    System.out.println("error: " + e.exception.getMessage());
		}
	    });
	    vpn.listenMessages(new IRemoteServerMessageListener.Stub() {
		public void onServerMessage(String message) {
		    System.out.println("message: " + message);
		}
	    });
	    vpn.listenTraffic(new IRemoteTrafficListener.Stub() {
		public void onTrafficUpdate(long tx, long rx) {
		    System.out.println("traffic: " + rx + " bytes received");
		}
	    });
	    vpn.start("127.0.0.1:" + server.getLocalPort(), "m_ui", new AppPolicy(0, Collections.emptyList()),
		    new Bundle(), new AFVpnServiceTest.Callback());
	    Thread.sleep(1000);
	    vpn.stopVpn("m_ui", new AFVpnServiceTest.Callback());
	    Thread.sleep(500);
	    System.out.println("final state: " + vpn.getState());
	}
    }
}
