package unified.vpn.sdk;

import android.os.*;

public class TrafficStats implements Parcelable {
    private final long txBytes;
    private final long rxBytes;

    public TrafficStats(long txBytes, long rxBytes) {
	this.txBytes = txBytes;
	this.rxBytes = rxBytes;
    }

    public long getTxBytes() {
	return txBytes;
    }

    public long getRxBytes() {
	return rxBytes;
    }

    public static final Creator<TrafficStats> CREATOR = new Creator<TrafficStats>() {
	public TrafficStats createFromParcel(Parcel in) {
	    return new TrafficStats(in.readLong(), in.readLong());
	}

	public TrafficStats[] newArray(int size) {
	    return new TrafficStats[size];
	}
    };

    public int describeContents() {
	return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
	dest.writeLong(txBytes);
	dest.writeLong(rxBytes);
    }
}
