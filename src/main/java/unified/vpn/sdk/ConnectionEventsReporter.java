package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import bolts.CancellationToken;
import bolts.Task;
import bolts.TaskCompletionSource;

class ConnectionEventsReporter {

    interface ConnectionStatusSource {
	Task<ConnectionStatus> getConnectionStatusTask();
    }

    private final NetworkFullProbe networkFullProbe;
    private final ConnectionStatusSource connectionStatusSource;
    private final NetworkTypeSource networkTypeSource;
    private final ReportingExceptionHandler reportingExceptionHandler;
    private final ScheduledExecutorService executor;

    ConnectionEventsReporter(NetworkFullProbe networkFullProbe,
			     ConnectionStatusSource connectionStatusSource,
			     NetworkTypeSource networkTypeSource,
			     ReportingExceptionHandler reportingExceptionHandler,
			     ScheduledExecutorService executor) {
	this.networkFullProbe = networkFullProbe;
	this.connectionStatusSource = connectionStatusSource;
	this.networkTypeSource = networkTypeSource;
	this.reportingExceptionHandler = reportingExceptionHandler;
	this.executor = executor;
    }

    Task<EventConnectionStart> reportConnectionStart(String method,
						     ConnectionAttemptId connectionAttemptId,
						     CancellationToken token,
						     Bundle trackingData,
						     @Nullable Exception error,
						     @Nullable Map<String, String> domainMap) {
	TaskCompletionSource<EventConnectionStart> result = new TaskCompletionSource<>();
	token.register(result::trySetCancelled);
	Bundle params = new Bundle();
	params.putString("event", "connection_start");
	params.putString("reason", method);
	params.putString("attempt_id", connectionAttemptId.getId());
	params.putString("network_type", networkTypeSource.getNetworkType());
	params.putBundle("tracking_data", trackingData);
	if (domainMap != null) {
	    params.putSerializable("domain_map", new HashMap<>(domainMap));
	}
	if (error == null) {
	    connectionStatusSource.getConnectionStatusTask().continueWith(task -> {
		params.putParcelable("connection_status", task.getResult());
		return result.trySetResult(new EventConnectionStart(params));
	    }, executor);
	} else {
	    params.putString("error", reportingExceptionHandler.errorName(error));
	    Task.call(() -> {
		params.putStringArrayList("probe_results", networkFullProbe.probe());
		return result.trySetResult(new EventConnectionStart(params));
	    }, executor);
	}
	return result.getTask();
    }

    Task<EventConnectionEnd> reportConnectionEnd(EventConnectionStart startEvent,
						 String method,
						 TrafficStats trafficStats,
						 @Nullable Exception error) {
	return Task.call(() -> {
	    Bundle params = new Bundle();
	    params.putString("event", "connection_end");
	    params.putString("reason", method);
	    params.putString("attempt_id", startEvent.params.getString("attempt_id"));
	    params.putLong("duration", System.currentTimeMillis() - startEvent.time);
	    params.putLong("tx_bytes", trafficStats.getTxBytes());
	    params.putLong("rx_bytes", trafficStats.getRxBytes());
	    if (error != null) {
		params.putString("error", reportingExceptionHandler.errorName(error));
	    }
	    return new EventConnectionEnd(params);
	}, executor);
    }
}
