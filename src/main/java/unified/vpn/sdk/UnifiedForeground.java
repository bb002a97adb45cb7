/*
 * Lets callers start and stop foreground mode with a notification, including whether to remove it.
 */
package unified.vpn.sdk;

import android.app.Notification;

import androidx.annotation.NonNull;

public interface UnifiedForeground {

    void stopForeground(boolean removeNotification);

    void startForeground(@NonNull Notification notification);
}
