/*
 * Base for Parcelable values: creator builds a Parcelable.Creator from a read function and an
 * array constructor, and describeContents always reports 0.
 */
package unified.vpn.sdk;

import android.os.*;

import java.util.function.*;

abstract class ValueParcelable implements Parcelable {

    static <T> Creator<T> creator(Function<Parcel, T> read, IntFunction<T[]> newArray) {
	return new Creator<T>() {
	    public T createFromParcel(Parcel in) {
		return read.apply(in);
	    }

	    public T[] newArray(int size) {
		return newArray.apply(size);
	    }
	};
    }

    public int describeContents() {
	return 0;
    }
}
