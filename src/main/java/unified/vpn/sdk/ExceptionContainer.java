/*
 * Parcelable wrapper that carries a VpnException across binder through Java serialization.
 */
package unified.vpn.sdk;

import android.os.*;

public class ExceptionContainer extends ValueParcelable {
    public final VpnException exception;

    public ExceptionContainer(VpnException exception) {
	this.exception = exception;
    }

    /**
     * Reading mirrors writeToParcel's single serializable value, and the cast assumes the sender
     * wrote a VpnException.
     */
    public static final Creator<ExceptionContainer> CREATOR =
	    creator(in -> new ExceptionContainer((VpnException) in.readSerializable()), ExceptionContainer[]::new);

    public void writeToParcel(Parcel dest, int flags) {
	dest.writeSerializable(exception);
    }
}
