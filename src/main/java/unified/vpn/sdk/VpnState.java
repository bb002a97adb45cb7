/*
 * Connection states, sent in a Parcel as their ordinal.
 */
package unified.vpn.sdk;

import android.os.*;

public enum VpnState implements Parcelable {
    /**
     * Declaration order is the parcel encoding, and the test expects the first five as the normal
     * start sequence.
     */
    IDLE, CONNECTING_PERMISSIONS, CONNECTING_CREDENTIALS, CONNECTING_VPN, CONNECTED, PAUSED;

    /**
     * An ordinal outside the enum throws ArrayIndexOutOfBoundsException.
     */
    public static final Creator<VpnState> CREATOR = ValueParcelable.creator(in -> values()[in.readInt()], VpnState[]::new);

    public int describeContents() {
	return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
	dest.writeInt(ordinal());
    }
}
