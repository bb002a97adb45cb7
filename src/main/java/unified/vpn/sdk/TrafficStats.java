/*
 * Immutable pair of sent and received byte counts that can be passed in a Parcel.
 */
package unified.vpn.sdk;

import android.os.*;

public class TrafficStats extends ValueParcelable {
    final long txBytes;
    final long rxBytes;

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

    /**
     * Reads tx then rx, the same order writeToParcel writes them.
     */
    public static final Creator<TrafficStats> CREATOR =
	    creator(in -> new TrafficStats(in.readLong(), in.readLong()), TrafficStats[]::new);

    public void writeToParcel(Parcel dest, int flags) {
	dest.writeLong(txBytes);
	dest.writeLong(rxBytes);
    }
}
