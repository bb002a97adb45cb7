/*
 * Executor that runs tasks on a scheduled executor, catching and logging any Throwable a task
 * throws so it goes no further than the logger.
 */
package unified.vpn.sdk;

import java.util.concurrent.*;

class DelegatedScheduledExecutorService implements Executor {
    final ScheduledExecutorService delegate;
    final Logger logger;

    DelegatedScheduledExecutorService(ScheduledExecutorService delegate, Logger logger) {
	this.delegate = delegate;
	this.logger = logger;
    }

    public void execute(Runnable command) {
	delegate.execute(() -> {
	    try {
		command.run();
	    } catch (Throwable e) {
		logger.error(e);
	    }
	});
    }
}
