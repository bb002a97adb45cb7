package unified.vpn.sdk;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

public class TransportErrorCollector {
    private final ScheduledExecutorService executor;
    private final List<ServiceControl> processors = new CopyOnWriteArrayList<>();

    TransportErrorCollector(ScheduledExecutorService executor) {
	this.executor = executor;
    }

    void addProcessor(ServiceControl processor) {
	processors.add(processor);
    }

    public void process(VpnException e, @Nullable ConnectionAttemptId connectionAttemptId) {
	for (ServiceControl processor : processors) {
	    executor.execute(() -> processor.onVpnDisconnected(e, connectionAttemptId));
	}
    }
}
