package unified.vpn.sdk;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the VPN protocol engine: the tunnel carries a plain TCP connection to the server that
 * the credentials name. Each line the server sends is a server message and received traffic; each
 * line sent is sent traffic. The server closing the connection while started is a transport error.
 * Scanned connections are the lines of a file, or of this session.
 */
public class SocketTransportFactory implements TransportFactory {

    @Override
    public VpnTransport create(Context context, SocketProtector socketProtector, VpnRouter transportRouter,
			      VpnRouter probeRouter, NetworkTypeSource networkTypeSource, VpnTunFactory vpnTunFactory,
			      TransportErrorCollector transportErrorCollector) {
	return new SocketTransport(socketProtector, probeRouter, vpnTunFactory, transportErrorCollector);
    }

    static class SocketTransport extends VpnTransport {
	private final SocketProtector socketProtector;
	private final VpnRouter probeRouter;
	private final VpnTunFactory vpnTunFactory;
	private final TransportErrorCollector transportErrorCollector;
	@Nullable
	private volatile Socket socket;
	@Nullable
	private volatile VpnServiceCredentials credentials;
	private volatile long txBytes;
	private volatile long rxBytes;
	private volatile int sessionLines;

	SocketTransport(SocketProtector socketProtector, VpnRouter probeRouter, VpnTunFactory vpnTunFactory,
			TransportErrorCollector transportErrorCollector) {
	    this.socketProtector = socketProtector;
	    this.probeRouter = probeRouter;
	    this.vpnTunFactory = vpnTunFactory;
	    this.transportErrorCollector = transportErrorCollector;
	}

	@Override
	public void startVpn(VpnServiceCredentials credentials) throws VpnException {
	    VpnTunParams params = vpnTunFactory.createVpnTunParams(credentials);
	    params.addAddress(credentials.config.getString("tunnel_address"), 32);
	    vpnTunFactory.establish(params);
	    txBytes = rxBytes = sessionLines = 0;
	    connect(credentials);
	}

	private void connect(VpnServiceCredentials credentials) throws VpnException {
	    this.credentials = credentials;
	    Socket connection = new Socket();
	    try {
		socketProtector.protect(connection);
		connection.connect(address(credentials), 5000);
	    } catch (IOException e) {
		close(connection);
		throw new VpnException("connection_failed", e);
	    }
	    socket = connection;
	    new Thread(() -> read(connection)).start();
	}

	private static InetSocketAddress address(VpnServiceCredentials credentials) {
	    return new InetSocketAddress(credentials.config.getString("host"), credentials.config.getInt("port"));
	}

	private void read(Socket connection) {
	    try {
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		for (String line; (line = in.readLine()) != null; ) {
		    rxBytes += line.length() + 1;
		    sessionLines++;
		    listener.onTrafficUpdate(txBytes, rxBytes);
		    listener.onServerMessage(line);
		}
	    } catch (IOException ignored) {
	    }
	    if (socket == connection) {
		socket = null;
		transportErrorCollector.process(VpnException.fromReason("connection_lost"), null);
	    }
	}

	private void send(String line) {
	    try {
		socket.getOutputStream().write((line + "\n").getBytes());
		txBytes += line.length() + 1;
	    } catch (IOException | NullPointerException ignored) {
	    }
	}

	private static void close(@Nullable Socket connection) {
	    try {
		connection.close();
	    } catch (IOException | NullPointerException ignored) {
	    }
	}

	@Override
	public void stopVpn() {
	    Socket connection = socket;
	    socket = null;
	    close(connection);
	}

	@Override
	public void updateConfig(VpnServiceCredentials credentials) throws VpnException {
	    Socket old = socket;
	    connect(credentials);
	    close(old);
	}

	@Override
	public String getTransportName() {
	    return "tcp";
	}

	@Override
	public List<NetworkProbe> getTransportSpecificProbes() {
	    return Collections.singletonList(() -> {
		try (Socket probe = new Socket()) {
		    probeRouter.bypassSocket(probe);
		    probe.connect(address(credentials), 2000);
		    return "server: reachable";
		} catch (IOException | NullPointerException e) {
		    return "server: unreachable";
		}
	    });
	}

	@Override
	public ConnectionStatus getConnectionStatus() {
	    VpnServiceCredentials current = credentials;
	    return new ConnectionStatus(current == null ? "" : address(current).toString(), getTransportName());
	}

	@Override
	public int getScannedConnectionsCount(String fileName) {
	    try {
		return Files.readAllLines(Paths.get(fileName)).size();
	    } catch (IOException e) {
		return 0;
	    }
	}

	@Override
	public int getSessionScannedConnectionsCount() {
	    return sessionLines;
	}

	@Override
	public void resetScannedConnectionsCount() {
	    sessionLines = 0;
	}

	@Override
	public void performVoidOperation(int opType, Bundle params) {
	    send("operation " + opType + " " + String.join(",", params.keySet()));
	}

	@Override
	public Bundle performBundleOperation(int opType, Bundle params) {
	    Bundle result = new Bundle(params);
	    result.putInt("op_type", opType);
	    result.putLong("tx_bytes", txBytes);
	    result.putLong("rx_bytes", rxBytes);
	    return result;
	}

	@Override
	public void startPerformanceTest(String ip, String config) {
	    send("performance start " + ip + " " + config);
	}

	@Override
	public void abortPerformanceTest() {
	    send("performance abort");
	}

	@Override
	public void crashVpn() {
	    close(socket);
	}

	@Override
	public boolean isSupportsPersistTun() {
	    return true;
	}
    }
}
