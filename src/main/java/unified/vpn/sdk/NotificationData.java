/*
 * Parcelable content for a notification: channel id, title, text and small icon resource id.
 */
package unified.vpn.sdk;

import android.os.*;

public class NotificationData extends ValueParcelable {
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

    /**
     * Fields are read in the order writeToParcel writes them, three strings and then the icon int,
     * so both must change together.
     */
    public static final Creator<NotificationData> CREATOR =
	    creator(in -> new NotificationData(in.readString(), in.readString(), in.readString(), in.readInt()), NotificationData[]::new);

    public void writeToParcel(Parcel dest, int flags) {
	dest.writeString(channelId);
	dest.writeString(title);
	dest.writeString(text);
	dest.writeInt(smallIconRes);
    }
}
