/*
 * Takes a socket, given by descriptor or object, out of the tunnel.
 */
package unified.vpn.sdk;

import java.net.*;

public interface VpnRouter {
    boolean bypassSocket(int fd);

    boolean bypassSocket(Socket socket);
}
