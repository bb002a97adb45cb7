/*
 * Probes for a captive portal with a raw HTTP/1.0 GET sent outside the tunnel, reading only the
 * status line.
 */
package unified.vpn.sdk;

import android.content.*;
import android.os.*;

import java.io.*;
import java.net.*;

public class DefaultCaptivePortalChecker implements CaptivePortalChecker {

    public void checkCaptivePortal(Context context, VpnRouter vpnRouter, CompletableCallback callback,
				   Bundle extra) {
	// Starts as a success status, so any exception, including a bad or missing URL, leaves the
	// check passing.
	String status = " 204 ";
	try (Socket socket = new Socket()) {
	    URL url = new URL(extra.getString("extra:captive-portal-url"));
	    // Bypassing keeps the probe on the underlying network instead of the tunnel.
	    vpnRouter.bypassSocket(socket);
	    socket.setSoTimeout(5000);
	    // Connect and read each time out after 5 seconds, and a URL without a port uses 80.
	    socket.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? 80 : url.getPort()), 5000);
	    socket.getOutputStream().write(("GET " + url.getFile() + " HTTP/1.0\r\n\r\n").getBytes());
	    status = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
	} catch (Exception ignored) {
	}
	// A status line of HTTP/1.1 204 No Content, or none at all, passes; HTTP/1.1 302 Found reports
	// captive_portal.
	if (status == null || status.contains(" 204 ")) {
	    callback.complete();
	} else {
	    callback.error(VpnException.fromReason("captive_portal"));
	}
    }
}
