/*
 * Posts a notification handed over in a broadcast Intent. The sender puts the Notification parcel
 * and its integer id as extras under the two public key strings.
 */
package my.com.welrora.smartselangorparking;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {

    public static String notificationIdKey = "notification-id";
    public static String notificationKey = "notification";
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(notificationKey);
        // A missing id reads as 0, so every notification sent without an id replaces the previous
        // one shown under 0.
        int id = intent.getIntExtra(notificationIdKey, 0);
        notificationManager.notify(id, notification);
    }
}
