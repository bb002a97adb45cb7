/*
 * Builds the notification shown for the VPN service from NotificationData. create registers the
 * channel before building, so the channel id the builder uses exists on Android O and later. On
 * earlier releases the notification is built without a channel.
 */
package unified.vpn.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import unified.vpn.sdk.service.reconnect.R;

class ServiceNotification {

    @NonNull
    private final Context context;

    public ServiceNotification(@NonNull Context context) {
	this.context = context;
    }

    private void createNotificationChannel(@NonNull String channel) {
	// Notification channels exist only from API 26. Here the channel gets its title and
	// description from resources and default importance.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    CharSequence name = context.getResources().getString(R.string.default_connect_channel_title);
	    String description = context.getResources().getString(R.string.default_connect_channel_description);
	    int importance = NotificationManager.IMPORTANCE_DEFAULT;
	    NotificationChannel mChannel = new NotificationChannel(channel, name, importance);
	    mChannel.setDescription(description);

	    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
	    if (notificationManager != null) {
		notificationManager.createNotificationChannel(mChannel);
	    }
	}
    }

    @NonNull
    public Notification create(@NonNull NotificationData notificationData) {
	createNotificationChannel(notificationData.channelId);

	final Notification.Builder builder;
	// The two-argument builder ties the notification to the channel. The one-argument constructor
	// is used on releases before O, where channels don't exist.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    builder = new Notification.Builder(context, notificationData.channelId);
	} else {
	    builder = new Notification.Builder(context);
	}

	builder
		.setContentTitle(notificationData.title)
		.setContentText(notificationData.text)
		.setSmallIcon(notificationData.smallIconRes);
	return builder.build();
    }
}
