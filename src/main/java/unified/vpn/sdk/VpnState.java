package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public enum VpnState implements Parcelable {
    IDLE, CONNECTING_PERMISSIONS, CONNECTING_CREDENTIALS, CONNECTING_VPN, CONNECTED, PAUSED;

    public static final Creator<VpnState> CREATOR = new Creator<VpnState>() {
	@Override
	public VpnState createFromParcel(Parcel in) {
	    return values()[in.readInt()];
	}

	@Override
	public VpnState[] newArray(int size) {
	    return new VpnState[size];
	}
    };

    @Override
    public int describeContents() {
	return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	dest.writeInt(ordinal());
    }
}
