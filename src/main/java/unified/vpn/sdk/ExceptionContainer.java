package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class ExceptionContainer implements Parcelable {
    public final VpnException exception;

    public ExceptionContainer(VpnException exception) {
	this.exception = exception;
    }

    public static final Creator<ExceptionContainer> CREATOR = new Creator<ExceptionContainer>() {
	@Override
	public ExceptionContainer createFromParcel(Parcel in) {
	    return new ExceptionContainer((VpnException) in.readSerializable());
	}

	@Override
	public ExceptionContainer[] newArray(int size) {
	    return new ExceptionContainer[size];
	}
    };

    @Override
    public int describeContents() {
	return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	dest.writeSerializable(exception);
    }
}
