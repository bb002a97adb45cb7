package unified.vpn.sdk;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.*;

/**
 * One VPN session of an app, against a local server that sends two lines.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {

    @Test
    public void session() throws Exception {
	ServerSocket server = new ServerSocket(0);
	new Thread(() -> {
	    try (Socket client = server.accept()) {
		client.getOutputStream().write("welcome\nyou are connected\n".getBytes());
		client.getInputStream().read();
	    } catch (Exception ignored) {
	    }
	}).start();
	VpnApp app = new VpnApp();
	System.out.println("start: " + app.start("127.0.0.1:" + server.getLocalPort(), new Bundle()).error());
	Thread.sleep(500);
	System.out.println("stop: " + app.stop());
	System.out.println("states: " + app.states);
	System.out.println("messages, bytes received, reports: " + app.heard);
	System.out.println("final state: " + app.vpn.getState());
    }
}
