/*
 * Builds analytics events for the start and end of a VPN connection as Bolts tasks run on the
 * given executor. On success the start event waits for the live connection status; on failure it
 * runs every network probe instead. The end event reuses the start event's attempt id and
 * timestamp so the two can be paired. A shared helper gives both events their common fields.
 */
package unified.vpn.sdk;

import android.os.*;

import java.util.*;
import java.util.concurrent.*;

import bolts.*;

class ConnectionEventsReporter {

    interface ConnectionStatusSource {
	Task<ConnectionStatus> getConnectionStatusTask();
    }

    final NetworkFullProbe networkFullProbe;
    final ConnectionStatusSource connectionStatusSource;
    final NetworkTypeSource networkTypeSource;
    final ReportingExceptionHandler reportingExceptionHandler;
    final ScheduledExecutorService executor;

    ConnectionEventsReporter(NetworkFullProbe networkFullProbe, ConnectionStatusSource connectionStatusSource,
			     NetworkTypeSource networkTypeSource, ReportingExceptionHandler reportingExceptionHandler,
			     ScheduledExecutorService executor) {
	this.networkFullProbe = networkFullProbe;
	this.connectionStatusSource = connectionStatusSource;
	this.networkTypeSource = networkTypeSource;
	this.reportingExceptionHandler = reportingExceptionHandler;
	this.executor = executor;
    }

    Task<EventConnectionStart> reportConnectionStart(String method, ConnectionAttemptId connectionAttemptId,
						     CancellationToken token, Bundle trackingData,
						     Exception error, Map<String, String> domainMap) {
	TaskCompletionSource<EventConnectionStart> result = new TaskCompletionSource<>();
	// Cancelling the token cancels the returned task. A later trySetResult then returns false and
	// the cancellation stands.
	token.register(result::trySetCancelled);
	Bundle params = event("connection_start", method, connectionAttemptId.getId(), error);
	params.putString("network_type", networkTypeSource.getNetworkType());
	params.putBundle("tracking_data", trackingData);
	if (domainMap != null) {
	    // Copied into a HashMap because putSerializable takes only a Serializable, which the Map
	    // interface is not; the copy also detaches the event from later changes to the caller's
	    // map.
	    params.putSerializable("domain_map", new HashMap<>(domainMap));
	}
	// Only a successful start asks for the connection status. With an error, an already finished
	// task lets the continuation run at once.
	Task<ConnectionStatus> status = error == null ? connectionStatusSource.getConnectionStatusTask()
		: Task.forResult(null);
	status.continueWith(task -> {
	    // Success attaches the connection status and failure attaches the probe list instead, so
	    // the two keys never appear together.
	    if (error == null) {
		params.putParcelable("connection_status", task.getResult());
	    } else {
		params.putStringArrayList("probe_results", networkFullProbe.probe());
	    }
	    return result.trySetResult(new EventConnectionStart(params));
	}, executor);
	return result.getTask();
    }

    Task<EventConnectionEnd> reportConnectionEnd(EventConnectionStart startEvent, String method,
						 TrafficStats trafficStats, Exception error) {
	return Task.call(() -> {
	    // Reads the attempt id back from the start event so the start and end events carry the
	    // same id.
	    Bundle params = event("connection_end", method, startEvent.params.getString("attempt_id"), error);
	    // Duration in milliseconds since the start event was built; for example, a start at 1000
	    // and an end at 4500 gives 3500.
	    params.putLong("duration", System.currentTimeMillis() - startEvent.time);
	    params.putLong("tx_bytes", trafficStats.getTxBytes());
	    params.putLong("rx_bytes", trafficStats.getRxBytes());
	    return new EventConnectionEnd(params);
	}, executor);
    }

    /**
     * Common fields for both events. The error key is present only when an error was given, and
     * the reporting handler supplies its name.
     */
    private Bundle event(String name, String method, String attemptId, Exception error) {
	Bundle params = new Bundle();
	params.putString("event", name);
	params.putString("reason", method);
	params.putString("attempt_id", attemptId);
	if (error != null) {
	    params.putString("error", reportingExceptionHandler.errorName(error));
	}
	return params;
    }
}
