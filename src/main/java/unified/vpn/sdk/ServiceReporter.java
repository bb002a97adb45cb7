/*
 * Builds connection-start and connection-end reports for the VPN service through
 * ConnectionEventsReporter. For a start report, it first settles which exception to report: the
 * start task's error when credentials exist, otherwise one mapped through ServiceCredentials and
 * VpnException. It then reports with the current attempt id from StateHolder. One cancellation
 * source is renewed per start report and cancelled by stopVpn or cancelReport, so only the latest
 * start report holds a live token. End reports use StateHolder's traffic stats.
 */
package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Task;
import com.anchorfree.toolkit.utils.ObjectHelper;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

class ServiceReporter {

    @NonNull
    private final StateHolder stateHolder;
    @NonNull
    private final ServiceCredentials serviceCredentials;
    @NonNull
    private final ConnectionEventsReporter connectionEventsReporter;

    /**
     * Belongs to the most recent start report. Earlier sources were cancelled when this field was
     * replaced.
     */
    @NonNull
    private CancellationTokenSource awaitReportingToken = new CancellationTokenSource();

    public ServiceReporter(
	    @NonNull final StateHolder stateHolder,
	    @NonNull final ScheduledExecutorService reportingExecutor,
	    @NonNull final ServiceCredentials serviceCredentials,
	    @NonNull final ReportingExceptionHandler reportingExceptionHandler,
	    @NonNull final NetworkFullProbe networkFullProbe,
	    @NonNull final NetworkTypeSource networkTypeSource,
	    @NonNull final ConnectionEventsReporter.ConnectionStatusSource connectionStatusSource) {
	this.stateHolder = stateHolder;
	this.serviceCredentials = serviceCredentials;
	connectionEventsReporter =
		new ConnectionEventsReporter(
			networkFullProbe,
			connectionStatusSource,
			networkTypeSource,
			reportingExceptionHandler,
			reportingExecutor);
    }

    @NonNull
    private Task<Exception> reportingException(
	    @NonNull Bundle extra,
	    @Nullable Exception startVpnError,
	    @NonNull Bundle credentialsTrackingData
    ) {
	// continueWith runs even if the first task failed. In that case getResult is null, and that
	// null is passed to handleTrackingException.
	return serviceCredentials.handleReportingException(extra, startVpnError).continueWith(task ->
		VpnException.handleTrackingException(task.getResult(), credentialsTrackingData)
	);
    }


    @NonNull
    public Task<EventConnectionStart> reportConnectionStart(
	    @NonNull Bundle extra,
	    @NonNull String method,
	    @NonNull Task<VpnServiceCredentials> startVpnTask,
	    @Nullable VpnServiceCredentials vpnCredentials
    ) {
	// Cancelling the old source before making a new one ends any earlier start report still
	// waiting on its token.
	awaitReportingToken.cancel();
	awaitReportingToken = new CancellationTokenSource();

	Task<Exception> rawException;
	final Map<String, String> domainMap;
	final Bundle credentialsTrackingData;

	if (vpnCredentials != null) {
	    credentialsTrackingData = vpnCredentials.trackingData;
	    // getError is read at call time. A task that succeeded or has not finished yet gives a
	    // null error here.
	    rawException = Task.forResult(startVpnTask.getError());
	    domainMap = vpnCredentials.getDomainMap();
	} else {
	    // The same new Bundle object goes to both the exception mapping and the start report.
	    credentialsTrackingData = new Bundle();
	    rawException = reportingException(extra, startVpnTask.getError(), credentialsTrackingData);
	    domainMap = null;
	}

	final CancellationToken token = awaitReportingToken.getToken();
	// continueWithTask also runs when rawException failed. Then getResult is null and the start is
	// reported with no exception.
	return rawException
		.continueWithTask(task ->
			connectionEventsReporter.reportConnectionStart(
				method,
				stateHolder.getConnectionAttemptId(),
				token,
				credentialsTrackingData,
				task.getResult(),
				domainMap
			)
		);
    }

    public void stopVpn() {
	try {
	    // Bolts throws if the source was already closed. Any throwable is swallowed so that
	    // stopping never fails because of reporting.
	    awaitReportingToken.cancel();
	} catch (Throwable ignored) {
	}
    }

    @NonNull
    public Task<EventConnectionEnd> reportConnectionEnd(
	    boolean needReport, @Nullable EventConnectionStart startVpnEvent,
	    @NonNull String method,
	    @Nullable Exception withError
    ) {
	Task<EventConnectionEnd> task;
	// Three outcomes: needReport false gives a task failed with a bare RuntimeException;
	// needReport true with a null start event gives a null result; otherwise the end event is sent
	// with the current traffic stats and withError. For example, (true, null, "m", e) returns a
	// finished task whose result is null.
	if (needReport) {
	    if (startVpnEvent != null) {
		ObjectHelper.requireNonNull(connectionEventsReporter);
		task = connectionEventsReporter.reportConnectionEnd(
			startVpnEvent, method, stateHolder.getTrafficStats(), withError
		);
	    } else {
		task = Task.forResult(null);
	    }
	} else {
	    task = Task.forError(new RuntimeException());
	}
	return task;
    }

    public void cancelReport() {
	// Unlike stopVpn, this does not catch an exception from cancel, so it reaches the caller.
	awaitReportingToken.cancel();
    }
}
