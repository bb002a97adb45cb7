package unified.vpn.sdk;

import android.content.Context;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class DefaultCaptivePortalChecker implements CaptivePortalChecker {

    @Override
    public void checkCaptivePortal(Context context,
				   VpnRouter vpnRouter,
				   CompletableCallback callback,
				   Bundle extra) {
	String url = extra.getString("extra:captive-portal-url");
	boolean portal = false;
	if (url != null) {
	    try (Socket socket = new Socket()) {
		URL target = new URL(url);
		vpnRouter.bypassSocket(socket);
		socket.connect(new InetSocketAddress(target.getHost(),
			target.getPort() < 0 ? target.getDefaultPort() : target.getPort()), 5000);
		OutputStream out = socket.getOutputStream();
		String path = target.getFile().isEmpty() ? "/" : target.getFile();
		out.write(("GET " + path + " HTTP/1.0\r\nHost: " + target.getHost() + "\r\n\r\n")
			.getBytes(StandardCharsets.US_ASCII));
		out.flush();
		String status = new BufferedReader(new InputStreamReader(socket.getInputStream(),
			StandardCharsets.US_ASCII)).readLine();
		portal = !status.split(" ")[1].equals("204");
	    } catch (Exception e) {
		portal = false;
	    }
	}
	if (portal) {
	    callback.error(VpnException.fromReason("captive_portal"));
	} else {
	    callback.complete();
	}
    }
}
