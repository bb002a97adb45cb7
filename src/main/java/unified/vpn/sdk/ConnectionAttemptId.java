package unified.vpn.sdk;

import java.util.*;

public class ConnectionAttemptId {
    public static final ConnectionAttemptId NULL = new ConnectionAttemptId("", 0);

    private final String id;
    private final long time;

    private ConnectionAttemptId(String id, long time) {
	this.id = id;
	this.time = time;
    }

    public static ConnectionAttemptId generateId() {
	return new ConnectionAttemptId(UUID.randomUUID().toString(), System.currentTimeMillis());
    }

    public String getId() {
	return id;
    }

    public long getTime() {
	return time;
    }
}
