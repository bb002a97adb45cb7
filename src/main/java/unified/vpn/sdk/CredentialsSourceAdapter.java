/*
 * Wraps the app's CredentialsSource with preloading, cancellation and memory of the last error.
 * preloadCredentials starts a background load for a location, and the next loadCredentials for
 * that same location consumes it once; otherwise a fresh load runs. cancelLoad bumps a generation
 * counter so that a load finishing afterwards is discarded.
 */
package unified.vpn.sdk;

import android.content.*;
import android.os.*;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;

import bolts.*;

class CredentialsSourceAdapter {
    final CredentialsSource credentialsSource;
    /**
     * Generation counter. For example, a load that reads 3 and then sees cancelLoad raise it to 4
     * throws CancellationException instead of returning.
     */
    final AtomicInteger loadGeneration = new AtomicInteger();
    volatile Exception lastError;
    /**
     * The last transport id and app policy given to loadCredentials, reused by later preloads.
     */
    volatile String transportId = "";
    volatile AppPolicy appPolicy = new AppPolicy(0, Collections.emptyList());
    String preloadLocation;
    Task<VpnServiceCredentials> preload;

    CredentialsSourceAdapter(Context context) {
	credentialsSource = AFVpnService.createFromMetaData(context, "unified.vpn.sdk.CredentialsSource");
    }

    VpnServiceCredentials loadCredentials(String method, String transportId, ConnectionAttemptId connectionAttemptId,
					  AppPolicy appPolicy, Bundle extra, boolean isPreload) throws Exception {
	this.transportId = transportId;
	this.appPolicy = appPolicy;
	Task<VpnServiceCredentials> preloaded = null;
	synchronized (this) {
	    // The preload is handed out once: clearing its location sends the next load for the same
	    // place to the source.
	    if (method.equals(preloadLocation)) {
		preloaded = preload;
		preloadLocation = null;
	    }
	}
	if (preloaded != null) {
	    preloaded.waitForCompletion();
	    // A preload that failed or produced null falls through to a fresh load.
	    if (preloaded.getResult() != null) {
		return preloaded.getResult();
	    }
	}
	int generation = loadGeneration.get();
	VpnServiceCredentials credentials;
	try {
	    credentials = credentialsSource.load(method, transportId, connectionAttemptId, appPolicy, extra, isPreload);
	    // lastError tracks only the latest load: it is cleared on success and set on failure.
	    lastError = null;
	} catch (Exception e) {
	    lastError = e;
	    throw e;
	}
	if (generation != loadGeneration.get()) {
	    throw new CancellationException();
	}
	return credentials;
    }

    void cancelLoad() {
	loadGeneration.incrementAndGet();
    }

    /**
     * Synchronized with the consuming block in loadCredentials, and a new preload replaces any
     * earlier one still unclaimed.
     */
    synchronized void preloadCredentials(String method, Bundle extra) {
	preloadLocation = method;
	preload = Task.call(() -> credentialsSource.load(method, transportId, ConnectionAttemptId.NULL, appPolicy,
		extra, true), Task.BACKGROUND_EXECUTOR);
    }

    Exception getReportingParams(Bundle extra, Exception exception) {
	// The given exception wins, and lastError fills in only when none was given.
	return exception != null ? exception : lastError;
    }
}
