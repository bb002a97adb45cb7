package unified.vpn.sdk;

import java.net.Socket;

public interface VpnRouter {
    boolean bypassSocket(int fd);

    boolean bypassSocket(Socket socket);
}
