package unified.vpn.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import androidx.annotation.Nullable;

import bolts.CancellationToken;
import bolts.Task;
import bolts.TaskCompletionSource;

public class StartVPNServiceShadowActivity extends Activity {
    private static final int REQUEST_VPN = 1;
    @Nullable private static volatile TaskCompletionSource<Void> pending;

    static Task<Void> start(Context context, CancellationToken token) {
	if (VpnService.prepare(context) == null) {
	    return Task.forResult(null);
	}
	TaskCompletionSource<Void> request = new TaskCompletionSource<>();
	pending = request;
	token.register(request::trySetCancelled);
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

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Intent prepare = VpnService.prepare(this);
	if (prepare == null) {
	    onActivityResult(REQUEST_VPN, RESULT_OK, null);
	} else {
	    startActivityForResult(prepare, REQUEST_VPN);
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
	TaskCompletionSource<Void> request = pending;
	if (request != null) {
	    if (resultCode == RESULT_OK) {
		request.trySetResult(null);
	    } else {
		request.trySetError(new VpnPermissionNotGrantedExeption());
	    }
	}
	finish();
    }
}
