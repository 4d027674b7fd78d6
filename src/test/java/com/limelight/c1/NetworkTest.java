/*
 * Exercises the shop-network tunnel class C1Wg, the login screen's VPN box, the web screen's mic
 * self-test, C1VpnKeeper's network callback and C1VpnProvider, all under Robolectric against a
 * ShopRig that supplies the app context and a backend. Before each test, up() stores a
 * backend-issued session token and a lan_probe URL in "c1_prefs", and clears static tunnel state.
 * After each test, down() resets the VPN shadow and closes the rig. Results are read from a
 * Listener that records into heard, from views and toasts, from the C1App JavaScript object
 * reached by reflection, and from the backend's request counts.
 */
package com.limelight.c1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import com.limelight.R;
import com.limelight.ShopRig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowToast;

import com.limelight.stubs.MicReceiver;

/** The shop network against the stand-ins, and the VPN keeper. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * Rebuilt for every test and closed in down(). Its app is the Context every class under test
     * gets, and its backend answers their requests.
     */
    private ShopRig rig;
    /**
     * Callbacks from recorder() in arrival order: "message/up" for a state, "error: " plus text,
     * or "permission". It is cleared mid-test, so later indexes count from the refusals.
     */
    private final List<String> heard = new ArrayList<>();

    @Before public void up() throws Exception {
        rig = new ShopRig();
        // A token issued by the rig's backend makes C1Api calls authorised. commit writes
        // synchronously, so the values are stored before anything below reads them.
        rig.app.getSharedPreferences("c1_prefs", Context.MODE_PRIVATE).edit()
                .putString("session_token", rig.backend.issueTokens("0812345678")[0])
                .putString("lan_probe", "http://127.0.0.1:9/health").commit();   // off the shop LAN
        // shutdown is static, so tunnel state outlives any one C1Wg object. It is cleared here so
        // an earlier test's tunnel cannot leak into this one.
        C1Wg.shutdown();
    }

    @After public void down() {
        // A prepare result set by a test lives in the shadow's static state. reset returns
        // VpnService.prepare to its default for the next test.
        ShadowVpnService.reset();
        rig.close();
    }

    /**
     * A Listener that turns every callback into a string in heard, so a test can assert both the
     * order and the text of what C1Wg reported.
     */
    private C1Wg.Listener recorder() {
        return new C1Wg.Listener() {
            @Override public void onState(String msg, boolean up) { heard.add(msg + "/" + up); }
            @Override public void onError(String msg) { heard.add("error: " + msg); }
            @Override public void onNeedPermission(Intent intent) { heard.add("permission"); }
        };
    }

    /**
     * Connects, disconnects and reconnects with one C1Api, and checks the stored private key is
     * the same both times. It then makes registration fail twice: once with the backend leaving
     * out the endpoint field, and once with no session token.
     */
    @Test public void tunnelRegistersOneKeptKeyGoesUpAndDownAndReportsRefusals() throws Exception {
        C1Wg wg = new C1Wg(rig.app);
        wg.setListener(recorder());
        C1Api api = new C1Api(rig.app);
        assertTrue(wg.connect(api));
        assertTrue(wg.isConnected());
        // Read after the first connect. The reconnect must find this same value, which shows
        // connect reuses the stored key instead of making a new one.
        String key = rig.app.getSharedPreferences("c1_wg", Context.MODE_PRIVATE).getString("private_key", null);
        wg.disconnect();
        assertFalse(wg.isConnected());
        assertTrue(wg.connect(api));
        assertEquals(key, rig.app.getSharedPreferences("c1_wg", Context.MODE_PRIVATE).getString("private_key", null));
        // The first callback is the up state with its connected message. The disconnect's down
        // message appears later in heard.
        assertEquals("เชื่อมต่อแล้ว/true", heard.get(0));
        assertTrue(heard.contains("ยังไม่ได้เชื่อมต่อ/false"));

        heard.clear();
        // The backend drops endpoint from the next registration reply. "No value for endpoint" is
        // org.json's JSONException text for a missing key, passed through to onError.
        rig.backend.wgFieldMissing = "endpoint";
        assertFalse(wg.connect(api));
        assertEquals("error: No value for endpoint", heard.get(0));
        // With the token cleared, connect fails with the session-expired message at index 1, after
        // the endpoint error at index 0.
        api.setToken(null);
        assertFalse(wg.connect(api));
        assertEquals("error: เซสชันหมดอายุ", heard.get(1));
        // deviceId must be 16 characters long whatever the connection outcome.
        assertEquals(16, wg.deviceId().length());
    }

    /**
     * Covers the login screen's VPN box. It shows the not-connected state, a click asks for VPN
     * consent first and connects once consent returns OK, a second click disconnects, and
     * cancelled consent leaves the no-permission text in the state line.
     */
    @Test public void vpnBoxShowsOffTheLanConnectsDisconnectsAndNeedsConsent() {
        C1LoginActivity a = Robolectric.buildActivity(C1LoginActivity.class).setup().get();
        TextView state = a.findViewById(R.id.c1_vpn_state);
        // The box need not be shown right after setup, so its visibility is polled for up to 8000
        // ms.
        assertTrue(ShopRig.await(() -> a.findViewById(R.id.c1_vpn_box).isShown(), 8000));
        assertEquals("● เครือข่ายร้าน: ยังไม่ได้เชื่อมต่อ", state.getText().toString());

        // A non-null prepare result makes VpnService.prepare report that consent is needed, so the
        // click starts that intent for a result instead of connecting.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        a.findViewById(R.id.c1_vpn_btn).performClick();   // consent first, then the tunnel
        // Plays the consent screen answering RESULT_OK to the very intent the activity started,
        // which is what leads it on to connect.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // The state text is the assertion message, so a timeout reports what the line actually
        // read.
        assertTrue(state.getText().toString(), ShopRig.await(() -> state.getText().toString().equals("● เครือข่ายร้าน: เชื่อมต่อแล้ว"), 8000));
        // While connected, the same button offers disconnect, so the next click takes the tunnel
        // down.
        assertEquals("ตัดการเชื่อมต่อ", ((TextView) a.findViewById(R.id.c1_vpn_btn)).getText().toString());
        a.findViewById(R.id.c1_vpn_btn).performClick();
        assertTrue(ShopRig.await(() -> state.getText().toString().equals("● เครือข่ายร้าน: ยังไม่ได้เชื่อมต่อ"), 8000));

        // The prepare result is still set, so this click asks for consent again. Cancelling it
        // must leave the no-permission text, read right after receiveResult.
        a.findViewById(R.id.c1_vpn_btn).performClick();
        assertEquals("android.net.vpn.PREPARE", shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        shadowOf(a).receiveResult(new Intent("android.net.vpn.PREPARE"), Activity.RESULT_CANCELED, null);
        assertEquals("ยังไม่ได้อนุญาตให้แอปสร้าง VPN", state.getText().toString());
    }

    /**
     * Calls testMic on the C1App object the activity added to its WebView, as the page would, and
     * returns the JSON reply string. The callers read its message and ok fields.
     */
    private static String testMic(Activity a) throws Exception {
        Object bridge = shadowOf((android.webkit.WebView) a.findViewById(R.id.c1_web)).getJavascriptInterface("C1App");
        Method m = bridge.getClass().getMethod("testMic");
        m.setAccessible(true);
        return (String) m.invoke(bridge);
    }

    /**
     * Walks the self-test's refusals in order: no RECORD_AUDIO permission, no booked machine, then
     * VPN consent cancelled. With consent and a listening receiver it must raise the tunnel, send
     * audio and have its peak heard. A silent mic, a receiver naming no cable and no receiver at
     * all each get their own message.
     */
    @Test public void micSelfTestBringsTheShopNetworkUpFirstAndHearsTheVoice() throws Exception {
        C1WebActivity a = Robolectric.buildActivity(C1WebActivity.class).setup().get();
        assertEquals("กดอนุญาตให้แอปใช้ไมค์ก่อน แล้วกดทดสอบอีกครั้ง", new JSONObject(testMic(a)).getString("message"));
        shadowOf(rig.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        assertEquals("ยังไม่มีเครื่อง — กดเช่าก่อน", new JSONObject(testMic(a)).getString("message"));

        // autoClaim books a machine, and the activity learns of it on its own later. That is why
        // the test polls the private machine field until it is set.
        new C1Api(rig.app).autoClaim("standard");
        Field machine = C1WebActivity.class.getDeclaredField("machine");
        machine.setAccessible(true);
        assertTrue(ShopRig.await(() -> { try { return machine.get(a) != null; } catch (Exception e) { return false; } }, 8000));

        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        assertEquals("กดอนุญาตสร้าง VPN ก่อน แล้วกดทดสอบไมค์อีกครั้ง", new JSONObject(testMic(a)).getString("message"));
        // Always-false condition, so this only waits 100 ms, giving the self-test time to start
        // the consent request before the result is handed back.
        ShopRig.await(() -> false, 100);
        shadowOf(a).receiveResult(new Intent("android.net.vpn.PREPARE"), Activity.RESULT_CANCELED, null);
        assertEquals("ยังไม่ได้อนุญาต VPN — เชื่อมเครื่องไม่ได้", ShadowToast.getTextOfLatestToast());
        // From here prepare returns null, Android's signal that consent is already given, so the
        // next self-test connects without asking.
        ShadowVpnService.setPrepareResult(null);   // consent given

        // the tunnel's route reaches the shop LAN once it is up
        C1Wg.get(a).setListener(new C1Wg.Listener() {
            // Once the tunnel reports up, lan_probe is pointed at the backend's health URL, so the
            // reachability check from then on succeeds.
            @Override public void onState(String msg, boolean up) {
                if (up) rig.app.getSharedPreferences("c1_prefs", Context.MODE_PRIVATE).edit()
                        .putString("lan_probe", rig.backend.url() + "/health").commit();
            }
            @Override public void onError(String msg) { }
            @Override public void onNeedPermission(Intent intent) { }
        });
        try (MicReceiver receiver = new MicReceiver("CABLE Input (VB-Audio Virtual Cable)")) {
            // Sets the level the app's mic reads. 8000 must come back as the peak, element 1 of
            // the receiver's first {sequence, peak} pair.
            ShopRig.feedMic(8000);
            JSONObject loud = new JSONObject(testMic(a));
            assertTrue(C1Wg.get(a).isConnected());
            assertEquals("ไมค์พร้อมใช้งาน — เสียงถึงเครื่องร้านแล้ว", loud.getString("message"));
            assertTrue(loud.getBoolean("ok"));
            assertEquals(8000, receiver.audio.get(0)[1]);

            // A zero level still gives ok true, but with the connected-but-silent message instead
            // of the ready one.
            ShopRig.feedMic(0);
            JSONObject silent = new JSONObject(testMic(a));
            assertTrue(silent.getBoolean("ok"));
            assertTrue(silent.getString("message").startsWith("ไมค์เชื่อมกับเครื่องร้านได้แล้ว"));
        }
        // A receiver that names an empty cable makes the reply point the user to the cable by
        // name.
        try (MicReceiver noCable = new MicReceiver("")) {
            assertTrue(new JSONObject(testMic(a)).getString("message").contains("(VB-CABLE)"));
        }
        // Both receivers are closed now, so nothing answers on the port and the reply is the
        // sent-but-no-answer message.
        assertTrue(new JSONObject(testMic(a)).getString("message").startsWith("เสียงส่งออกไปแล้วแต่เครื่องร้านไม่ตอบ"));
    }

    /**
     * C1VpnKeeper.arm registers one ConnectivityManager callback per process. Losing and regaining
     * the network must do nothing while the tunnel is down. When the tunnel was up, the same pair
     * must register it again.
     */
    @Test public void keeperArmedOnceBringsTheTunnelBackWhenTheNetworkReturns() throws Exception {
        Field armed = C1VpnKeeper.class.getDeclaredField("armed");
        armed.setAccessible(true);
        armed.set(null, false);   // armed once per process: this test plays a fresh process
        C1VpnKeeper.arm(rig.app);
        C1VpnKeeper.arm(rig.app);
        ConnectivityManager cm = rig.app.getSystemService(ConnectivityManager.class);
        // Two arm calls leave one callback, because the armed flag stops the second.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();

        callback.onLost(null);
        callback.onAvailable(null);   // the tunnel was down: nothing to bring back
        // There is no event to poll for when nothing should happen, so a fixed wait is used. Zero
        // registrations then shows no reconnect ran.
        Thread.sleep(300);
        assertEquals(0, rig.backend.count("POST /network/wg-register"));

        // This connect is the first wg-register request. The lost/available pair below must
        // produce the second.
        assertTrue(C1Wg.get(rig.app).connect(new C1Api(rig.app)));
        callback.onLost(null);
        callback.onAvailable(null);
        assertTrue(ShopRig.await(() -> rig.backend.count("POST /network/wg-register") == 2, 8000));
    }

    /**
     * The provider serves files in cacheDir/vpn under authority com.limelight.c1vpn. A query gives
     * display name and size, the type is application/x-openvpn-profile, and the stream returns the
     * written bytes. A path of .. gets a null cursor and FileNotFoundException.
     */
    @Test public void vpnProfileProviderServesItsFolderReadOnly() throws Exception {
        Robolectric.setupContentProvider(C1VpnProvider.class, "com.limelight.c1vpn");
        File dir = new File(rig.app.getCacheDir(), "vpn");
        dir.mkdirs();
        // 24 bytes: "client\n" is 7 and "remote shop 1194\n" is 17, the total the _size column
        // must report.
        Files.write(new File(dir, C1VpnProvider.FILE_NAME).toPath(), "client\nremote shop 1194\n".getBytes());
        Uri uri = C1VpnProvider.uriFor(rig.app);
        try (Cursor c = rig.app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("c1-vpn.ovpn", c.getString(c.getColumnIndex("_display_name")));
            assertEquals(24, c.getLong(c.getColumnIndex("_size")));
        }
        assertEquals("application/x-openvpn-profile", rig.app.getContentResolver().getType(uri));
        try (InputStream in = rig.app.getContentResolver().openInputStream(uri)) {
            assertEquals("client\nremote shop 1194\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Taken literally, this URI would name the folder's parent, so the provider must refuse it
        // both as a query and as an open.
        Uri up = Uri.parse("content://com.limelight.c1vpn/..");
        assertNull(rig.app.getContentResolver().query(up, null, null, null, null));
        try {
            rig.app.getContentResolver().openInputStream(up);
            throw new AssertionError("served ..");
        } catch (FileNotFoundException expected) { }
    }
}
