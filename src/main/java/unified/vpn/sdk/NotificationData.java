package unified.vpn.sdk;

import android.os.*;

public class NotificationData implements Parcelable {
    public final String channelId;
    public final String title;
    public final String text;
    public final int smallIconRes;

    public NotificationData(String channelId, String title, String text, int smallIconRes) {
	this.channelId = channelId;
	this.title = title;
	this.text = text;
	this.smallIconRes = smallIconRes;
    }

    public static final Creator<NotificationData> CREATOR = new Creator<NotificationData>() {
	public NotificationData createFromParcel(Parcel in) {
	    return new NotificationData(in.readString(), in.readString(), in.readString(), in.readInt());
	}

	public NotificationData[] newArray(int size) {
	    return new NotificationData[size];
	}
    };

    public int describeContents() {
	return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
	dest.writeString(channelId);
	dest.writeString(title);
	dest.writeString(text);
	dest.writeInt(smallIconRes);
    }
}
