/*
 * Handles push notifications: asking the user to allow them, creating the channel they post to,
 * and registering this device's Firebase token with the server. askIfNeeded shows a dialog at most
 * once per day, and its "allow" button leads to request, which either asks the system for
 * POST_NOTIFICATIONS or opens the app's notification settings. register fetches the token
 * asynchronously and skips posting when the same token and JWT subject were already sent. It also
 * throttles attempts through retryAt and posts on a background thread. The static volatile fields
 * sentKey and retryAt are shared by the register callbacks, the posting thread, and tokenChanged,
 * which C1PushService calls when Firebase issues a new token.
 */
package com.limelight.c1;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** การแจ้งเตือนแบบ push: ขอสิทธิ์ สร้างช่องแจ้งเตือน และลงทะเบียน token กับเซิร์ฟเวอร์ */
public final class C1Push {

    /**
     * ensureChannel creates this channel and C1PushService builds every notification with it, so
     * both must use the same id; on Android 8+ a notification posted to a channel that does not
     * exist is not shown.
     */
    public static final String CHANNEL_ID = "c1_alerts";

    /**
     * Preferences file that holds the "asked_at" timestamp and the system_asked flag.
     */
    private static final String PREFS = "c1_push";
    private static final String TAG = "C1Push";
    private static final String API = "https://api.game-hub.example/api/v1/me/push/subscriptions";

    /** เว้นระยะก่อนลองลงทะเบียนใหม่ กันยิง API ถี่ๆ ตอนลงทะเบียนล้มเหลว */
    private static final long RETRY_AFTER_FAIL_MS = 10 * 60_000L;

    /** ถามเรื่องเปิดแจ้งเตือนไม่เกินวันละครั้ง ไม่ใช่ทุกครั้งที่เปิดแอป */
    private static final long ASK_EVERY_MS = 24 * 60 * 60_000L;

    /** token + ผู้ใช้ชุดล่าสุดที่ลงทะเบียนแล้ว */
    private static volatile String sentKey = "";
    /**
     * Epoch milliseconds before which register does nothing, and 0 means no wait. Before each post
     * it is set ten minutes ahead, and it is cleared on success. If a post fails at time T, every
     * register call before T + 600000 ms returns early.
     */
    private static volatile long retryAt;

    /**
     * Request code passed to requestPermissions; the activity's permission-result callback can
     * match on it and pass the results array to granted.
     */
    public static final int REQ_NOTIF = 5005;

    private C1Push() {}

    /** ยอมให้แจ้งเตือนไหม (Android 13+ ต้องขอ ไม่งั้นเงียบสนิท) */
    public static boolean enabled(Context ctx) {
        // A missing NotificationManager counts as disabled, so register and askIfNeeded treat the
        // device as having notifications off.
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        return nm != null && nm.areNotificationsEnabled();
    }

    /** ช่องแจ้งเตือน (Android 8+) ต้องสร้างก่อนแสดง */
    public static void ensureChannel(Context ctx) {
        // Channels only exist from Android 8, so there is nothing to create below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Returns early once the channel exists, so calling this before every notification is
        // cheap.
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;

        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID, "แจ้งเตือนจากร้าน", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("เครื่องว่าง โปรโมชัน และข่าวสารจาก Game Hub");
        nm.createNotificationChannel(ch);
    }

    /**
     * Only the first result is checked, which matches the single permission requested in request.
     * An empty array, as delivered when the request is interrupted, counts as denied.
     */
    public static boolean granted(int[] results) {
        return results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
    }

    /** ถามเรื่องแจ้งเตือนเมื่อยังไม่ได้เปิด ไม่เกินวันละครั้ง */
    /** จำว่าเคยขอสิทธิ์จากระบบไปแล้ว */
    private static final String KEY_SYSTEM_ASKED = "system_asked";

    /**
     * Returns when notifications are already allowed, and also for a finishing activity, because a
     * dialog cannot be shown on one.
     */
    public static void askIfNeeded(Activity a) {
        if (enabled(a) || a.isFinishing()) return;

        SharedPreferences p = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // "asked_at" defaults to 0, so the first launch always passes. If the user was asked at
        // time T and the app reopens at T + 23 h, then 23 h < 24 h and nothing is shown.
        if (now - p.getLong("asked_at", 0) < ASK_EVERY_MS) return;
        // The timestamp is saved before the dialog appears, so choosing "later" or dismissing it
        // still uses up that day's prompt.
        p.edit().putLong("asked_at", now).apply();

        new AlertDialog.Builder(a)
            .setTitle("เปิดการแจ้งเตือน")
            .setMessage("รับแจ้งเตือนทันทีเมื่อมีเครื่องว่าง และไม่พลาดโปรโมชัน/ข่าวสารจากร้าน")
            .setPositiveButton("อนุญาต", (d, w) -> request(a))
            .setNegativeButton("ไว้ทีหลัง", null)
            .show();
    }

    /**
     * ขอสิทธิ์ POST_NOTIFICATIONS จากระบบ ครั้งแรก หรือเมื่อระบบยังให้ถามซ้ำได้
     * นอกนั้นเปิดหน้าตั้งค่าการแจ้งเตือนของแอปแทน
     */
    private static void request(Activity a) {
        // Below Android 13 there is no runtime permission, so the settings screen opens. Settings
        // also open when the flag shows the system was already asked and
        // shouldShowRequestPermissionRationale is false, meaning the system will no longer show
        // its dialog. Before the first ask that call is also false, which is why the flag is
        // needed to tell the two cases apart.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                // เคยขอไปแล้ว และระบบไม่ให้ถามซ้ำ
                || (a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SYSTEM_ASKED, false)
                        && !a.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))) {
            // Settings are opened because asking the system again would show nothing.
            open(a);
            return;
        }
        // The flag is stored before the request, so the next call can apply the rationale check
        // above.
        a.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
         .edit().putBoolean(KEY_SYSTEM_ASKED, true).apply();
        a.requestPermissions(
            new String[] { Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIF);
    }

    /** เปิดหน้าตั้งค่าการแจ้งเตือนของแอป */
    private static void open(Activity a) {
        // Any failure to start the settings screen is logged and swallowed, so the dialog button
        // cannot crash the activity.
        try {
            a.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName()));
        } catch (Exception e) {
            Log.w(TAG, "เปิดหน้าตั้งค่าแจ้งเตือนไม่ได้", e);
        }
    }

    /**
     * ลงทะเบียน FCM token ของเครื่องนี้กับเซิร์ฟเวอร์
     *
     * ยิงใหม่เมื่อ token หรือผู้ใช้เปลี่ยนเท่านั้น
     * ไม่ได้เปิดการแจ้งเตือน/jwt ไม่ถูกต้อง = ไม่ทำอะไร
     */
    public static void register(Context ctx, String jwt) {
        // Returns quietly for a null JWT or one shorter than 20 characters, without touching
        // sentKey or retryAt.
        if (jwt == null || jwt.length() < 20) return;
        // Devices with notifications off are not registered, so the server only gets tokens that
        // can show something.
        if (!enabled(ctx)) return;
        // ยังอยู่ในช่วงรอหลังยิงครั้งก่อน
        if (System.currentTimeMillis() < retryAt) return;

        try {
            // getToken is asynchronous, and this listener runs later on the main thread, so the
            // checks below repeat against the state at that time.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                if (token == null || token.isEmpty()) return;
                // Adding the JWT subject means a different user signing in on the same device
                // registers again even if the token is unchanged. If the subject cannot be
                // decoded, the key is just the token plus "|".
                String key = token + "|" + subject(jwt);
                // token เดิม ผู้ใช้เดิม = ลงทะเบียนไปแล้ว
                if (key.equals(sentKey)) return;
                // Time passes while the token is fetched, and another register call may already
                // have started a post. Setting retryAt right away, on the next line, makes later
                // callbacks skip until this attempt finishes or the wait expires.
                if (System.currentTimeMillis() < retryAt) return;
                retryAt = System.currentTimeMillis() + RETRY_AFTER_FAIL_MS;

                // The HTTP call runs on its own thread because network I/O is not allowed on the
                // main thread. On failure retryAt stays ten minutes ahead; on success the key is
                // remembered and the wait is cleared.
                new Thread(() -> {
                    if (!post(jwt, token)) return;
                    sentKey = key;
                    retryAt = 0;
                }).start();
            });
        } catch (IllegalStateException e) {
            // ไม่มี Firebase config แอปยังต้องเดินได้
            Log.w(TAG, "Firebase ยังไม่ได้ตั้งค่า", e);
        }
    }

    /** token เปลี่ยน = ต้องลงทะเบียนใหม่ */
    static void tokenChanged() {
        // Clearing both means the next register call with a valid JWT posts the new token
        // immediately instead of matching the old key or waiting out a retry.
        sentKey = "";
        retryAt = 0;
    }

    /**
     * sub จาก payload ของ JWT
     *
     * ถอดไม่ได้ = สตริงว่าง
     */
    private static String subject(String jwt) {
        try {
            // A JWT has the form header.payload.signature, so index 1 is the payload. A string
            // with no dot throws here and ends up returning "".
            String seg = jwt.split("\\.")[1];
            // JWT segments are base64url without padding, so those flags are needed for decoding
            // to succeed.
            String payload = new String(Base64.decode(seg,
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
            return new JSONObject(payload).optString("sub", "");
        } catch (Exception e) { return ""; }
    }

    /** true = เซิร์ฟเวอร์ตอบ 2xx */
    private static boolean post(String jwt, String token) {
        HttpURLConnection con = null;
        try {
            // The server receives the platform name and the FCM token as "endpoint", while the
            // user is identified by the bearer JWT.
            JSONObject body = new JSONObject()
                .put("platform", "android")
                .put("endpoint", token);

            con = (HttpURLConnection) new URL(API).openConnection();
            // Connect and read each time out after 10 s, so a stalled server cannot hold the
            // posting thread indefinitely.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + jwt);

            try (OutputStream os = con.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            // Integer division groups status codes by hundreds: 200 and 204 give 2 and count as
            // success, while 301 gives 3 and 401 gives 4 and count as failure.
            if (code / 100 != 2)
                Log.w(TAG, "ลงทะเบียนแจ้งเตือนไม่สำเร็จ HTTP " + code);
            return code / 100 == 2;
        } catch (Exception e) {
            Log.w(TAG, "ลงทะเบียนแจ้งเตือนไม่สำเร็จ", e);
            return false;
        } finally {
            // The connection is released in every outcome, including exceptions thrown before a
            // response arrives.
            if (con != null) con.disconnect();
        }
    }
}
