/*
 * Contract for checking whether the network sits behind a captive portal, reporting the outcome
 * through the callback; the router lets the check's socket skip the tunnel.
 */
package unified.vpn.sdk;

import android.content.*;
import android.os.*;

public interface CaptivePortalChecker {
    void checkCaptivePortal(Context context, VpnRouter vpnRouter, CompletableCallback callback, Bundle extra);
}
