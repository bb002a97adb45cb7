/*
 * Identifier tying together the events of one connection attempt, made from a random UUID string.
 */
package unified.vpn.sdk;

import java.util.*;

public class ConnectionAttemptId {
    /**
     * Stands for no attempt and is used for credential preloads, which belong to none.
     */
    public static final ConnectionAttemptId NULL = new ConnectionAttemptId("");

    final String id;

    private ConnectionAttemptId(String id) {
	this.id = id;
    }

    public static ConnectionAttemptId generateId() {
	return new ConnectionAttemptId(UUID.randomUUID().toString());
    }

    public String getId() {
	return id;
    }
}
