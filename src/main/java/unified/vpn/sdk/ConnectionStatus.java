package unified.vpn.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class ConnectionStatus implements Parcelable {
    public final String server;
    public final String protocol;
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
	this.extras.putAll(extras);
	return this;
    }

    public static final Creator<ConnectionStatus> CREATOR = new Creator<ConnectionStatus>() {
	@Override
	public ConnectionStatus createFromParcel(Parcel in) {
	    ConnectionStatus status = new ConnectionStatus(in.readString(), in.readString());
	    status.attemptId = in.readString();
	    return status.addExtras(in.readBundle(getClass().getClassLoader()));
	}

	@Override
	public ConnectionStatus[] newArray(int size) {
	    return new ConnectionStatus[size];
	}
    };

    @Override
    public int describeContents() {
	return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	dest.writeString(server);
	dest.writeString(protocol);
	dest.writeString(attemptId);
	dest.writeBundle(extras);
    }
}
