/*
 * Supplies the currently active Network.
 */
package unified.vpn.sdk;

import android.net.*;

public interface NetworkSource {
    Network getNetwork();
}
