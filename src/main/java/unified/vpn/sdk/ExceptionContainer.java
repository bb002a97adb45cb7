package unified.vpn.sdk;

import android.os.*;

public class ExceptionContainer implements Parcelable {
    public final VpnException exception;

    public ExceptionContainer(VpnException exception) {
	this.exception = exception;
    }

    public static final Creator<ExceptionContainer> CREATOR = new Creator<ExceptionContainer>() {
	public ExceptionContainer createFromParcel(Parcel in) {
	    return new ExceptionContainer((VpnException) in.readSerializable());
	}

	public ExceptionContainer[] newArray(int size) {
	    return new ExceptionContainer[size];
	}
    };

    public int describeContents() {
	return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
	dest.writeSerializable(exception);
    }
}
