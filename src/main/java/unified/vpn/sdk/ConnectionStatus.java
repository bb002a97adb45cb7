/*
 * Parcelable description of the current connection: server, protocol, attempt id and free-form
 * extras. with and addExtras change this instance and return it for chaining.
 */
package unified.vpn.sdk;

import android.os.*;

public class ConnectionStatus extends ValueParcelable {
    public final String server;
    public final String protocol;
    /**
     * Stays empty until with copies in an attempt id.
     */
    public String attemptId = "";
    public final Bundle extras = new Bundle();

    public ConnectionStatus(String server, String protocol) {
	this.server = server;
	this.protocol = protocol;
    }

    public ConnectionStatus with(ConnectionAttemptId connectionAttemptId) {
	attemptId = connectionAttemptId.getId();
	return this;
    }

    public ConnectionStatus addExtras(Bundle extras) {
	// Merges keys, with incoming values replacing existing ones under the same key.
	this.extras.putAll(extras);
	return this;
    }

    /**
     * Reads server, protocol, attempt id and extras in the order writeToParcel writes them, so
     * both must change together.
     */
    public static final Creator<ConnectionStatus> CREATOR = creator(in -> {
	ConnectionStatus status = new ConnectionStatus(in.readString(), in.readString());
	status.attemptId = in.readString();
	return status.addExtras(in.readBundle());
    }, ConnectionStatus[]::new);

    public void writeToParcel(Parcel dest, int flags) {
	dest.writeString(server);
	dest.writeString(protocol);
	dest.writeString(attemptId);
	dest.writeBundle(extras);
    }
}
