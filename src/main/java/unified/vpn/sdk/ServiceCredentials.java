/*
 * Wraps a credentials source adapter and a captive-portal checker in Bolts tasks for the VPN
 * service. Credential loads run on the background executor with an optional cancellation token. A
 * preload is started after a connect without changing the connect task. Reporting parameters are
 * fetched as a task for error reporting. The captive-portal check turns a callback into a task
 * that the caller's token can cancel.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bolts.CancellationToken;
import bolts.Task;
import bolts.TaskCompletionSource;

class ServiceCredentials {

    private final CredentialsSourceAdapter credentialsSourceAdapter;
    private final VpnRouter vpnRouter;
    @NonNull
    private final Context context;
    @NonNull
    private CaptivePortalChecker captivePortalChecker = new DefaultCaptivePortalChecker();


    public ServiceCredentials(
	    @NonNull final Context context,
	    @NonNull final VpnRouter vpnRouter,
	    @NonNull final CaptivePortalChecker captivePortalChecker
    ) {
	this.context = context;
	this.vpnRouter = vpnRouter;
	this.credentialsSourceAdapter = new CredentialsSourceAdapter(context);
	this.captivePortalChecker = captivePortalChecker;
    }

    @NonNull
    public Task<Void> checkCaptivePortal(@NonNull Bundle extra, @NonNull CancellationToken token) {
	final TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
	// The trySet calls let whichever comes first win and quietly ignore the rest. So a token
	// cancelled after complete or error has already settled the task changes nothing.
	token.register(tcs::trySetCancelled);
	try {
	    captivePortalChecker.checkCaptivePortal(
		    context,
		    vpnRouter,
		    new CompletableCallback() {
			@Override
			public void complete() {
			    tcs.trySetResult(null);
			}

			@Override
			public void error(@NonNull VpnException e) {
			    tcs.trySetError(e);
			}
		    },
		    extra
	    );
	} catch (Throwable e) {
	    // A checker that throws before returning gives a successful task, so the check counts as
	    // passed. Only errors passed to the callback make the task fail.
	    return Task.forResult(null);
	}
	return tcs.getTask();
    }

    public void cancelLoad() {
	credentialsSourceAdapter.cancelLoad();
    }

    @NonNull
    public Task<VpnServiceCredentials> loadCredentials(
	    @NonNull final String method,
	    @NonNull final String transportId,
	    @NonNull final ConnectionAttemptId connectionAttemptId,
	    @NonNull final AppPolicy appPolicy,
	    @NonNull final Bundle extra,
	    final boolean isPreload,
	    @Nullable final CancellationToken cancellationToken
    ) {
	// Task.call runs the adapter's blocking load on the background pool. A token cancelled before
	// the work starts gives a cancelled task, and an exception thrown by the adapter becomes the
	// task's error.
	return Task.call(
		() -> credentialsSourceAdapter.loadCredentials(
			method,
			transportId,
			connectionAttemptId,
			appPolicy,
			extra, isPreload
		),
		Task.BACKGROUND_EXECUTOR,
		cancellationToken
	);
    }

    @NonNull
    public Task<VpnServiceCredentials> requestPreloadCredentialsAfterSuccessfulConnect(
	    @NonNull Task<VpnServiceCredentials> startVpnTask,
	    @NonNull final String method,
	    @NonNull final Bundle extra
    ) {
	// The preload starts at once, not chained on startVpnTask, and the caller gets the same task
	// back unchanged.
	credentialsSourceAdapter.preloadCredentials(method, extra);
	return startVpnTask;
    }


    @NonNull
    public Task<Exception> handleReportingException(@NonNull Bundle extra, @Nullable Exception exception) {
	// With no executor given, Bolts runs the callable on the calling thread. An exception it
	// throws becomes the task's error.
	return Task.call(() -> credentialsSourceAdapter.getReportingParams(extra, exception));
    }
}
