/*
 * Wraps the system notification service and creates channels on it: ensureChannel gives the id
 * equal to PermissionCompat.THREATS_CHANNEL high importance and every other id minimum importance.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.HashSet;

public final class NotificationManagerHolder {
    private static final HashSet<String> cache = new HashSet<>();
    public final NotificationManager notificationManager;

    public NotificationManagerHolder(Context context) {
        // The string is the value of Context.NOTIFICATION_SERVICE, so the cast yields the platform
        // notification manager.
        this.notificationManager = (NotificationManager) context.getSystemService("notification");
    }

    /** Makes the channel a notification is posted to; making it again changes nothing. */
    public final void ensureChannel(String channelId) {
        boolean threats = compat.PermissionCompat.THREATS_CHANNEL.equals(channelId);
        notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                threats ? "Угрозы" : "Состояние защиты",
                threats ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_MIN));
    }
}
