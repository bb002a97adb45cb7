/*
 * Plays the protocol engine over plain TCP: create() wires the collaborators, and startVpn()
 * establishes the tunnel, resets counters and calls updateConfig(), which connects a protected
 * socket and starts a reader thread that reports each line as traffic and as a server message.
 * When the current socket's stream ends, connection_lost goes to the error collector; stopVpn()
 * clears the socket first, so no error follows.
 */
package unified.vpn.sdk;

import android.content.*;
import android.os.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

/**
 * Stand-in for the VPN protocol engine and its factory: a TCP connection to the server. Each line it
 * sends is a message and received traffic; its closing is a transport error.
 */
public class SocketTransport extends VpnTransport implements TransportFactory {
    SocketProtector socketProtector;
    VpnRouter probeRouter;
    VpnTunFactory vpnTunFactory;
    TransportErrorCollector transportErrorCollector;
    volatile Socket socket;
    volatile InetSocketAddress server;
    volatile long rxBytes;
    volatile int sessionLines;

    public VpnTransport create(Context context, SocketProtector socketProtector, VpnRouter transportRouter,
			       VpnRouter probeRouter, NetworkTypeSource networkTypeSource,
			       VpnTunFactory vpnTunFactory, TransportErrorCollector transportErrorCollector) {
	SocketTransport transport = new SocketTransport();
	transport.socketProtector = socketProtector;
	transport.probeRouter = probeRouter;
	transport.vpnTunFactory = vpnTunFactory;
	transport.transportErrorCollector = transportErrorCollector;
	return transport;
    }

    public void startVpn(VpnServiceCredentials credentials) throws VpnException {
	VpnTunParams params = vpnTunFactory.createVpnTunParams(credentials);
	params.addAddress(credentials.config.getString("tunnel_address"), 32);
	vpnTunFactory.establish(params);
	rxBytes = sessionLines = 0;
	updateConfig(credentials);
    }

    public void updateConfig(VpnServiceCredentials credentials) throws VpnException {
	server = new InetSocketAddress(credentials.config.getString("host"), credentials.config.getInt("port"));
	Socket old = socket;
	Socket connection = new Socket();
	try {
	    socketProtector.protect(connection);
	    connection.connect(server, 5000);
	} catch (IOException e) {
	    stop(connection);
	    throw new VpnException("connection_failed", e);
	}
	socket = connection;
	stop(old);
	new Thread(() -> read(connection)).start();
    }

    private void read(Socket connection) {
	try {
	    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	    for (String line; (line = in.readLine()) != null; ) {
		rxBytes += line.length() + 1;
		sessionLines++;
		listener.onTrafficUpdate(0, rxBytes);
		listener.onServerMessage(line);
	    }
	} catch (IOException ignored) {
	}
	if (socket == connection) {
	    socket = null;
	    transportErrorCollector.process(VpnException.fromReason("connection_lost"), null);
	}
    }

    private static void stop(Socket connection) {
	try {
	    connection.close();
	} catch (IOException | NullPointerException ignored) {
	}
    }

    public void stopVpn() {
	Socket connection = socket;
	socket = null;
	stop(connection);
    }

    public void crashVpn() {
	stop(socket);
    }

    public String getTransportName() {
	return "tcp";
    }

    public List<NetworkProbe> getTransportSpecificProbes() {
	return Collections.singletonList(() -> {
	    try (Socket probe = new Socket()) {
		probeRouter.bypassSocket(probe);
		probe.connect(server, 2000);
		return "reachable";
	    } catch (Exception e) {
		return "unreachable";
	    }
	});
    }

    public ConnectionStatus getConnectionStatus() {
	return new ConnectionStatus(String.valueOf(server), getTransportName());
    }

    public int getScannedConnectionsCount(String fileName) {
	try {
	    return Files.readAllLines(Paths.get(fileName)).size();
	} catch (IOException e) {
	    return 0;
	}
    }

    public int getSessionScannedConnectionsCount() {
	return sessionLines;
    }

    public void resetScannedConnectionsCount() {
	sessionLines = 0;
    }

    public Bundle performBundleOperation(int opType, Bundle params) {
	Bundle result = new Bundle(params);
	result.putInt("op_type", opType);
	result.putLong("rx_bytes", rxBytes);
	return result;
    }

    public boolean isSupportsPersistTun() {
	return true;
    }
}
