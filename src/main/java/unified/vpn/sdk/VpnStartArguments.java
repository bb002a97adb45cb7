/*
 * What a start was asked for: location, reason, app policy and extra bundle.
 */
package unified.vpn.sdk;

import android.os.*;

public class VpnStartArguments {
    public final String virtualLocation;
    public final String reason;
    public final AppPolicy appPolicy;
    public final Bundle extra;

    public VpnStartArguments(String virtualLocation, String reason, AppPolicy appPolicy, Bundle extra) {
	this.virtualLocation = virtualLocation;
	this.reason = reason;
	this.appPolicy = appPolicy;
	this.extra = extra;
    }

    public boolean isKillSwitchEnabled() {
	// False when the key is absent; extra must be non-null.
	return extra.getBoolean("extra:kill-switch");
    }

    public String toString() {
	return virtualLocation + " " + reason + " " + extra;
    }
}
