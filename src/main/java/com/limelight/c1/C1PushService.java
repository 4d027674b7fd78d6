/*
 * Receives Firebase messages and turns those that carry a notification payload into local
 * notifications that open C1WebActivity, optionally with a "url" extra from the data payload. A
 * "tag" in the data payload decides whether a new notification replaces an earlier one. When
 * Firebase issues a new token, this class resets C1Push's registration state so the next register
 * call sends it.
 */
package com.limelight.c1;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.limelight.R;

import java.util.Map;

public class C1PushService extends FirebaseMessagingService {

    /** แสดงข้อความที่มี payload แบบ notification เอง ข้อความ data-only ไม่แสดง */
    @Override
    public void onMessageReceived(RemoteMessage m) {
        RemoteMessage.Notification notification = m.getNotification();
        if (notification == null) return;    // data-only ไม่แสดง

        // The channel may not exist yet if no earlier code created it, and a notification on a
        // missing channel would not be shown.
        C1Push.ensureChannel(this);

        Map<String, String> data = m.getData();
        String url = data.get("url");
        String tag = data.get("tag");

        // If C1WebActivity is already in the task, these flags bring that instance to the front
        // and hand it the intent, instead of stacking a new copy.
        Intent open = new Intent(this, C1WebActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (url != null) open.putExtra("url", url);

        // The clock-based request code gives each notification its own PendingIntent. With a
        // shared code, FLAG_UPDATE_CURRENT would overwrite the url of earlier notifications.
        // FLAG_IMMUTABLE is required when targeting Android 12 or later.
        PendingIntent pi = PendingIntent.getActivity(this,
            (int) System.currentTimeMillis(), open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new Notification.Builder(this, C1Push.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_c1_notification)
            .setContentTitle(notification.getTitle())
            .setContentText(notification.getBody())
            .setStyle(new Notification.BigTextStyle().bigText(notification.getBody()))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build();

        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        // tag เดิม = แทนที่การแจ้งเตือนเดิม
        if (tag != null && !tag.isEmpty())
            nm.notify(tag, 1, n);
        else
            nm.notify((int) System.currentTimeMillis(), n);
    }

    @Override
    public void onNewToken(String token) {
        // Only the registration state is reset; the new token is posted at the next
        // C1Push.register call, because that call needs a JWT.
        C1Push.tokenChanged();
    }
}
