/*
 * Passes a transport error to every registered ServiceControl. Each call is submitted separately
 * to the scheduled executor, so disconnect handling runs there and not on the reporting thread.
 */
package unified.vpn.sdk;

import java.util.*;
import java.util.concurrent.*;

public class TransportErrorCollector {
    final ScheduledExecutorService executor;
    /**
     * Copy-on-write, so processors can be added while process is iterating.
     */
    final List<ServiceControl> processors = new CopyOnWriteArrayList<>();

    TransportErrorCollector(ScheduledExecutorService executor) {
	this.executor = executor;
    }

    void addProcessor(ServiceControl processor) {
	processors.add(processor);
    }

    public void process(VpnException e, ConnectionAttemptId connectionAttemptId) {
	for (ServiceControl processor : processors) {
	    executor.execute(() -> processor.onVpnDisconnected(e, connectionAttemptId));
	}
    }
}
