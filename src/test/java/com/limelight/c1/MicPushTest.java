/*
 * Covers the microphone path and push notifications. The mic test runs a signed-in connect with
 * c1.mic set while a MicReceiver listens, feeds the recorder a square wave, and checks that
 * numbered packets arrive until the Game screen is destroyed. The push tests call C1PushService
 * and C1Push directly. They check that messages become notifications that replace each other by
 * tag, that a tap opens C1WebActivity, that tokens are posted once per push token and user with a
 * wait after a failure, and that the notification permission is asked for at most once a day.
 * Setup grants RECORD_AUDIO for every test.
 */
package com.limelight.c1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.limelight.Game;
import com.limelight.R;
import com.limelight.ShopRig;
import com.limelight.stubs.MicReceiver;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The mic to the PC, and push notifications. */
@RunWith(RobolectricTestRunner.class)
public class MicPushTest {

    private ShopRig rig;

    @Before public void up() throws Exception {
        rig = new ShopRig();
        shadowOf(rig.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After public void down() { rig.close(); }

    @Test public void connectWithTheMicStreamsNumberedAudioUntilTheStreamScreenCloses() throws Exception {
        rig.app.getSharedPreferences("c1_prefs", Context.MODE_PRIVATE).edit()
                .putString("session_token", rig.backend.issueTokens("0812345678")[0]).commit();
        try (MicReceiver receiver = new MicReceiver("CABLE Input")) {
            // probe finds the receiver while it is open and no longer finds it once the try block
            // has closed it, as the last assertion checks.
            assertTrue(C1Mic.probe("127.0.0.1"));
            // With amplitude 3000, every recorded sample is +3000 or -3000.
            ShopRig.feedMic(3000);
            Intent i = new Intent(rig.app, C1ConnectActivity.class).putExtra("c1.machine_id", "PC-01")
                    .putExtra("c1.address", "127.0.0.1").putExtra("c1.app_name", "Desktop").putExtra("c1.mic", true);
            C1ConnectActivity a = Robolectric.buildActivity(C1ConnectActivity.class, i).setup().get();
            assertTrue(ShopRig.await(() -> shadowOf(a).peekNextStartedActivity() != null, 60000));
            ActivityController<Game> stream = Robolectric.buildActivity(Game.class, shadowOf(a).getNextStartedActivity()).setup();
            // Twenty packets must arrive within 8 s. Each packet's first value is its sequence
            // number from 0 and its second is 3000, so none at the start was dropped or reordered.
            assertTrue(ShopRig.await(() -> receiver.audio.size() >= 20, 8000));
            assertTrue(C1Mic.isRunning());
            for (int n = 0; n < 20; n++) {
                assertEquals(n, receiver.audio.get(n)[0]);
                assertEquals(3000, receiver.audio.get(n)[1]);
            }
            // Destroying the stream screen stops the mic. No packet arrives in the 300 ms that
            // follow, so the sending has actually stopped and not just the flag.
            stream.pause().stop().destroy();
            assertFalse(C1Mic.isRunning());
            int sent = receiver.audio.size();
            Thread.sleep(300);
            assertEquals(sent, receiver.audio.size());
        }
        assertFalse(C1Mic.probe("127.0.0.1"));
    }

    /** A push message; pushes arrive apart (the service keys its taps by the millisecond). */
    private static RemoteMessage message(String title, String... data) throws InterruptedException {
        Thread.sleep(5);
        Map<String, String> map = new HashMap<>();
        // Data is given as alternating keys and values.
        for (int i = 0; i < data.length; i += 2) map.put(data[i], data[i + 1]);
        // A null title builds a message with no notification part, and such a message shows
        // nothing, as the /silent one proves.
        return new RemoteMessage(title == null ? null : new RemoteMessage.Notification(title, title + " body"), map);
    }

    @Test public void notificationsShowTaggedOnesReplaceEachOtherAndATapOpensThePage() throws Exception {
        C1PushService service = Robolectric.setupService(C1PushService.class);
        NotificationManager nm = rig.app.getSystemService(NotificationManager.class);
        service.onMessageReceived(message("PC-03 ว่างแล้ว", "url", "/dashboard/machines", "tag", "free"));
        service.onMessageReceived(message("PC-04 ว่างแล้ว", "url", "/dashboard/machines", "tag", "free"));
        service.onMessageReceived(message("โปรวันนี้", "url", "/promo"));
        service.onMessageReceived(message(null, "url", "/silent"));
        // Four messages give two notifications: the two tagged free share tag and id 1, so the
        // second replaces the first; the untagged promo shows; the silent one does not.
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        Notification free = shadowOf(nm).getNotification("free", 1);
        assertEquals("PC-04 ว่างแล้ว", free.extras.getString(Notification.EXTRA_TITLE));

        // The tap intent opens C1WebActivity, which loads the message's url path on the portal's
        // base address.
        Intent tap = shadowOf(free.contentIntent).getSavedIntent();
        assertEquals(C1WebActivity.class.getName(), tap.getComponent().getClassName());
        C1WebActivity web = Robolectric.buildActivity(C1WebActivity.class, tap).setup().get();
        assertEquals("https://play-portal.example/dashboard/machines",
                shadowOf((WebView) web.findViewById(R.id.c1_web)).getLastLoadedUrl());
    }

    /** n subscriptions taken, and the app has read the last answer. */
    private void posted(int n) throws InterruptedException {
        assertTrue(ShopRig.await(() -> rig.backend.pushSubscriptions.size() == n, 8000));
        // The extra 300 ms of real time covers the app's handling of the reply, which the count
        // alone does not show.
        Thread.sleep(300);
    }

    @Test public void pushTokenIsRegisteredOncePerTokenAndUserAndWaitsAfterAFailure() throws Exception {
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The backend also serves TLS on 443 for that host name. Its socket factory becomes the
        // default for HttpsURLConnection so the app's push calls reach it, and the old factory is
        // restored in finally.
        HttpsURLConnection.setDefaultSSLSocketFactory(
                rig.backend.serveTls(443, "api.game-hub.example").getSocketFactory());
        try {
            C1PushService service = Robolectric.setupService(C1PushService.class);
            // The push token arrives before any user is known, and the first subscription is only
            // posted once the page hands over alice's token.
            service.onNewToken("fresh");
            String alice = rig.backend.issueTokens("alice")[0], bob = rig.backend.issueTokens("bob")[0];
            C1WebActivity web = Robolectric.buildActivity(C1WebActivity.class).setup().get();
            WebActivityTest.bridge(web, "token", alice);   // the page hands its token over
            posted(1);
            assertEquals("alice", rig.backend.pushSubscriptions.get(0)[0]);
            // A new access token for alice with the same push token posts nothing, and bob then
            // makes the second subscription.
            C1Push.register(rig.app, rig.backend.issueTokens("alice")[0]);   // same token, same user
            C1Push.register(rig.app, bob);
            posted(2);
            assertEquals("bob", rig.backend.pushSubscriptions.get(1)[0]);

            service.onNewToken("rotated");   // a new token posts again
            C1Push.register(rig.app, bob);
            posted(3);

            // With posts failing, the next register tries once and fails. Bob's register within
            // the wait is not sent, so the post count stays one higher and the subscriptions stay
            // at three.
            rig.backend.pushFailing = true;
            service.onNewToken("rotated again");
            int posts = rig.backend.count("POST /api/v1/me/push/subscriptions");
            C1Push.register(rig.app, alice);
            assertTrue(ShopRig.await(() -> rig.backend.count("POST /api/v1/me/push/subscriptions") == posts + 1, 8000));
            Thread.sleep(300);
            C1Push.register(rig.app, bob);   // within the 10-minute wait after the failure: nothing
            Thread.sleep(500);
            assertEquals(posts + 1, rig.backend.count("POST /api/v1/me/push/subscriptions"));
            assertEquals(3, rig.backend.pushSubscriptions.size());
            service.onNewToken("clear the wait");
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
        }
    }

    @Test public void notificationsAreAskedForAtMostOnceADay() throws Exception {
        NotificationManager nm = rig.app.getSystemService(NotificationManager.class);
        // With notifications turned off, the web activity offers to enable them once a user token
        // arrives.
        shadowOf(nm).setNotificationsEnabled(false);
        C1WebActivity a = Robolectric.buildActivity(C1WebActivity.class).setup().get();
        WebActivityTest.bridge(a, "token", rig.backend.issueTokens("alice")[0]);
        // await with a condition that is always true just runs the looper for one 20 ms step.
        ShopRig.await(() -> true, 100);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        ShadowAlertDialog.reset();
        // A second token and a direct askIfNeeded on the same day show no dialog.
        WebActivityTest.bridge(a, "token", rig.backend.issueTokens("alice")[0]);
        ShopRig.await(() -> true, 100);
        C1Push.askIfNeeded(a);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Accepting the first dialog requests POST_NOTIFICATIONS.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShopRig.await(() -> true, 100);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        // Moving asked_at back by 25 hours, more than a day, lets askIfNeeded show the dialog
        // again.
        a.getSharedPreferences("c1_push", Context.MODE_PRIVATE).edit()
                .putLong("asked_at", System.currentTimeMillis() - 25 * 3600_000L).commit();
        C1Push.askIfNeeded(a);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
