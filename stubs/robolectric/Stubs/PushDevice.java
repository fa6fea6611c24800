// Stand-in for Firebase Cloud Messaging on the phone: it hands a push to the SDK's receiver the way
// FCM does (the RECEIVE broadcast with the push's fields); and for the user, who opens the
// notification that the SDK posted.
package Stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.onesignal.FCMBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

public class PushDevice {
    /** A push from OneSignal: its id, its title and body, and its additional data (null for none). */
    public static void deliver(Context context, String id, String title, String body, JSONObject data) throws JSONException {
        JSONObject custom = new JSONObject().put("i", id);
        if (data != null) {
            custom.put("a", data);
        }
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "0").putExtra("google.message_id", "0:" + id)
                .putExtra("title", title).putExtra("alert", body).putExtra("custom", custom.toString());
        // Unlike FCM's system broadcast, onReceive runs directly on the caller's thread, with no
        // pending broadcast result behind the receiver.
        new FCMBroadcastReceiver().onReceive(context, push);
    }

    /**
     * The user taps the latest notification shown: the activity its intent names is started with
     * it, and the system takes a notification that cancels itself off the screen.
     */
    public static void openLatest(Context context) throws ClassNotFoundException {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification latest = null;
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            latest = latest == null || shown.getNotification().when >= latest.getNotification().when ? shown : latest;
        }
        Intent intent = shadowOf(latest.getNotification().contentIntent).getSavedIntent();
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if ((latest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            manager.cancel(latest.getTag(), latest.getId());
        }
        // A real tap sends the PendingIntent and the system takes the activity on to resumed; here
        // it is only created.
        Robolectric.buildActivity(activity, intent).create();
    }
}
