/*
 * Obtains the system VPN consent through a short-lived activity and turns the outcome into a bolts
 * Task. start succeeds at once when consent already exists; otherwise it stores a
 * TaskCompletionSource in pending and launches this activity. onCreate asks for consent, and
 * onActivityResult completes pending with success or a VpnPermissionNotGrantedExeption before
 * finishing.
 */
package unified.vpn.sdk;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.*;

import bolts.*;

public class StartVPNServiceShadowActivity extends Activity {
    /**
     * Only the latest request is kept; a newer start replaces it.
     */
    static volatile TaskCompletionSource<Void> pending;

    static Task<Void> start(Context context, CancellationToken token) {
	if (VpnService.prepare(context) == null) {
	    return Task.forResult(null);
	}
	TaskCompletionSource<Void> request = pending = new TaskCompletionSource<>();
	// Cancelling the token cancels the request; trySetCancelled does nothing once the request is
	// already complete.
	token.register(request::trySetCancelled);
	// FLAG_ACTIVITY_NEW_TASK is required when context is not an activity.
	context.startActivity(new Intent(context, StartVPNServiceShadowActivity.class)
		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	return request.getTask();
    }

    static void stop(Context context) {
	TaskCompletionSource<Void> request = pending;
	if (request != null) {
	    request.trySetCancelled();
	}
    }

    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Intent prepare = VpnService.prepare(this);
	if (prepare == null) {
	    // Consent already exists: completes as if the consent dialog had returned OK.
	    onActivityResult(1, RESULT_OK, null);
	} else {
	    startActivityForResult(prepare, 1);
	}
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Any result but RESULT_OK, including a dismissed dialog, fails the request.
	if (resultCode == RESULT_OK) {
	    pending.trySetResult(null);
	} else {
	    pending.trySetError(new VpnPermissionNotGrantedExeption());
	}
	finish();
    }
}
