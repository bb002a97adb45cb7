/*
 * Passes VPN permission start and stop to StartVPNServiceShadowActivity with the stored context.
 * start hands the caller's cancellation token through and returns that class's task.
 */
package unified.vpn.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

import bolts.CancellationToken;
import bolts.Task;

class ServicePermissions {

    @NonNull
    private final Context context;

    public ServicePermissions(@NonNull Context context) {
	this.context = context;
    }

    @NonNull
    public Task<Void> start(@NonNull CancellationToken cancellationToken) {
	return StartVPNServiceShadowActivity.start(context, cancellationToken);
    }

    public void stop() {
	StartVPNServiceShadowActivity.stop(context);
    }

}
