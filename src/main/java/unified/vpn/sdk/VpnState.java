package unified.vpn.sdk;

import android.os.*;

public enum VpnState implements Parcelable {
    IDLE, CONNECTING_PERMISSIONS, CONNECTING_CREDENTIALS, CONNECTING_VPN, CONNECTED, PAUSED;

    public static final Creator<VpnState> CREATOR = new Creator<VpnState>() {
	public VpnState createFromParcel(Parcel in) {
	    return values()[in.readInt()];
	}

	public VpnState[] newArray(int size) {
	    return new VpnState[size];
	}
    };

    public int describeContents() {
	return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
	dest.writeInt(ordinal());
    }
}
