/*
 * Manages one WireGuard tunnel through GoBackend. connect loads or creates a key pair and device
 * id stored in preferences and sends the public key to the server via C1Api.wgRegister. It then
 * builds the interface and peer config from the reply and brings the tunnel up, and disconnect
 * brings it down. The state field is updated by both calls and by the backend through C1Tunnel,
 * and each change is reported to the listener. permissionIntent returns null once VPN consent has
 * been given; otherwise that Intent has to be launched before the tunnel can run.
 */
package com.limelight.c1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.util.UUID;

import org.json.JSONObject;

/** อุโมงค์ WireGuard ผ่าน GoBackend ลงทะเบียนกุญแจกับเซิร์ฟเวอร์ผ่าน C1Api */
public class C1Wg {

    /**
     * No thread switching happens here, so callbacks run on the thread that called connect or
     * disconnect, or on whichever thread the backend reports state from.
     */
    public interface Listener {
        /** สถานะอุโมงค์เปลี่ยน */
        void onState(String msg, boolean up);
        void onError(String msg);
        /** ต้องถามสิทธิ์ก่อน */
        void onNeedPermission(Intent prepareIntent);
    }

    private static final String PREFS = "c1_wg";
    private static final String KEY_PRIV = "private_key";
    private static final String KEY_DEVICE = "device_id";
    private static final String TUNNEL_NAME = "Game Hub";

    private static final String TAG = "C1Wg";

    /**
     * Created lazily by get and kept for the life of the process. shutdown uses it without
     * creating one.
     */
    private static C1Wg instance;

    private final Context ctx;
    /**
     * The same Tunnel object is passed to every setState call, so the backend treats them all as
     * the same tunnel.
     */
    private final C1Tunnel tunnel = new C1Tunnel();
    private Backend backend;
    /**
     * volatile because the backend callback writes it while isConnected may read it on another
     * thread.
     */
    private volatile Tunnel.State state = Tunnel.State.DOWN;
    private Listener listener;

    /**
     * Only the application context is kept, so the static instance does not hold on to an
     * Activity.
     */
    public C1Wg(Context ctx) { this.ctx = ctx.getApplicationContext(); }

    public static synchronized C1Wg get(Context ctx) {
        if (instance == null) instance = new C1Wg(ctx);
        return instance;
    }

    /**
     * Disconnects only when an instance already exists, and leaves instance set.
     */
    public static synchronized void shutdown() {
        C1Wg current = instance;
        if (current != null) current.disconnect();
    }

    public void setListener(Listener l) { this.listener = l; }

    /** กุญแจส่วนตัวเก็บไว้ใน prefs ใช้ซ้ำทุกครั้ง */
    private KeyPair keyPair() {
        // Reusing the stored key keeps the same public key registered with the server across
        // launches. If the stored key cannot be parsed, a new pair is generated and overwrites it.
        SharedPreferences p = prefs();
        String privB64 = p.getString(KEY_PRIV, null);
        if (privB64 != null) {
            try { return new KeyPair(Key.fromBase64(privB64)); }
            catch (Exception e) { Log.w(TAG, "กุญแจเดิมใช้ไม่ได้ สร้างใหม่", e); }
        }
        KeyPair kp = new KeyPair();
        p.edit().putString(KEY_PRIV, kp.getPrivateKey().toBase64()).apply();
        return kp;
    }

    public String deviceId() {
        SharedPreferences p = prefs();
        String id = p.getString(KEY_DEVICE, null);
        if (id == null) {
            // A UUID has 32 hex digits once the hyphens are removed, and the first 16 are kept.
            // Storing the value keeps it stable for this install.
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs().edit().putString(KEY_DEVICE, id).apply();
        }
        return id;
    }

    /** ลงทะเบียนกุญแจกับเซิร์ฟเวอร์ แล้วเปิดอุโมงค์ */
    public boolean connect(C1Api api) {
        try {
            KeyPair kp = keyPair();
            // Only the public key leaves the device; the private key stays in preferences.
            C1Api.Result r = api.wgRegister(kp.getPublicKey().toBase64(), deviceId(), deviceName());
            // A failed status and a missing body are both reported through fail, and nothing is
            // sent to the backend.
            if (!r.ok() || r.body == null) {
                fail(r.message("ลงทะเบียนเครือข่ายไม่สำเร็จ"));
                return false;
            }
            JSONObject j = r.body;

            // The reply must contain address, server_public_key, endpoint and allowed_ips. If any
            // is missing, getString throws and the catch below reports it.
            Interface.Builder iface = new Interface.Builder()
                .parsePrivateKey(kp.getPrivateKey().toBase64())
                .parseAddresses(j.getString("address"));
            // The MTU defaults to 1420 when absent, and zero or negative values leave the
            // interface MTU unset.
            int mtu = j.optInt("mtu", 1420);
            if (mtu > 0) iface.setMtu(mtu);

            // persistentKeepalive defaults to 25 seconds when the reply has no "keepalive".
            Peer.Builder peer = new Peer.Builder()
                .parsePublicKey(j.getString("server_public_key"))
                .parseEndpoint(j.getString("endpoint"))
                .parseAllowedIPs(j.getString("allowed_ips"))
                .setPersistentKeepalive(j.optInt("keepalive", 25));

            Config cfg = new Config.Builder()
                .setInterface(iface.build())
                .addPeer(peer.build())
                .build();

            // The backend is created once and reused, so connect and disconnect act on the same
            // backend.
            if (backend == null) backend = new GoBackend(ctx);
            backend.setState(tunnel, Tunnel.State.UP, cfg);
            // The state is set and the listener told here, in addition to whatever
            // C1Tunnel.onStateChange reports from the backend.
            state = Tunnel.State.UP;
            if (listener != null) listener.onState("เชื่อมต่อแล้ว", true);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "ยกอุโมงค์ไม่สำเร็จ", e);
            // Falls back to a fixed message when the exception has none, so the listener always
            // receives text.
            fail(e.getMessage() == null ? "เชื่อมเครือข่ายร้านไม่สำเร็จ" : e.getMessage());
            return false;
        }
    }

    public void disconnect() {
        try {
            // The backend is created here too, so calling disconnect before any connect does not
            // hit a null backend.
            if (backend == null) backend = new GoBackend(ctx);
            backend.setState(tunnel, Tunnel.State.DOWN, null);
            state = Tunnel.State.DOWN;
            if (listener != null) listener.onState("ยังไม่ได้เชื่อมต่อ", false);
        } catch (Exception e) { Log.w(TAG, "ตัดการเชื่อมต่อไม่สำเร็จ", e); }
    }

    /**
     * Reflects the latest UP or DOWN written by connect, disconnect or the backend callback.
     */
    public boolean isConnected() { return state == Tunnel.State.UP; }

    /** null = ได้สิทธิ์ VPN แล้ว */
    public Intent permissionIntent() { return VpnService.prepare(ctx); }

    // -- internal ------------------------------------------------

    private void fail(String msg) { if (listener != null) listener.onError(msg); }

    private String deviceName() {
        // Manufacturer and model joined by a space and cut to 32 characters, so a 40-character
        // result is truncated to its first 32.
        String name = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        return name.length() > 32 ? name.substring(0, 32) : name;
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Tunnel ที่ backend ใช้ รายงานสถานะกลับมาที่นี่
    private class C1Tunnel implements Tunnel {
        @Override public String getName() { return TUNNEL_NAME; }
        /**
         * The backend reports state changes here, and the listener gets the same labels connect
         * and disconnect use.
         */
        @Override public void onStateChange(State newState) {
            state = newState;
            if (listener != null)
                listener.onState(newState == State.UP ? "เชื่อมต่อแล้ว" : "ยังไม่ได้เชื่อมต่อ",
                                 newState == State.UP);
        }
    }
}
