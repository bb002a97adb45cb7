package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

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
	@Override
	public TrafficStats createFromParcel(Parcel in) {
	    return new TrafficStats(in.readLong(), in.readLong());
	}

	@Override
	public TrafficStats[] newArray(int size) {
	    return new TrafficStats[size];
	}
    };

    @Override
    public int describeContents() {
	return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	dest.writeLong(txBytes);
	dest.writeLong(rxBytes);
    }
}
