/*
 * Checked exception for VPN failures whose message is the reason string.
 */
package unified.vpn.sdk;

import android.os.*;

public class VpnException extends Exception {

    public VpnException(String reason) {
	super(reason);
    }

    public VpnException(String reason, Throwable cause) {
	super(reason, cause);
    }

    public static VpnException fromReason(String reason) {
	return new VpnException(reason);
    }

    /**
     * A VpnException passes through unchanged; any other throwable is wrapped with its toString()
     * as message and itself as cause.
     */
    public static VpnException cast(Throwable e) {
	return e instanceof VpnException ? (VpnException) e : new VpnException(e.toString(), e);
    }

    /**
     * Null gives null without touching trackingData; otherwise the message is stored under
     * "error", so trackingData must be non-null.
     */
    public static VpnException handleTrackingException(Exception e, Bundle trackingData) {
	if (e == null) {
	    return null;
	}
	VpnException vpnException = cast(e);
	trackingData.putString("error", vpnException.getMessage());
	return vpnException;
    }
}
