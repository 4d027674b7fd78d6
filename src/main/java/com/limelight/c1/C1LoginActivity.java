/*
 * Runs a two-mode Android screen: a sign-in form, and, once a token exists, the user's assigned
 * machine, credit and coupon state, or a list of machine tiers to claim. Network calls run on
 * plain background threads, and each result is posted back to the main-thread handler `ui` before
 * any view is touched. A self-rescheduling poll calls `api.me()` and feeds `applyMe`, which
 * chooses between the machine box and the tier box; `polling` and `pollChain` together stop a
 * halted chain from rescheduling. Each resume checks LAN reachability and shows a VPN toggle when
 * the LAN cannot be reached, and the play button hands the machine details to `C1ConnectActivity`.
 */
package com.limelight.c1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.limelight.R;

import org.json.JSONObject;

/**
 * หน้าแรกแบบเรียบ สำหรับลูกมือ
 *
 * 2 โหมด:
 *   1) ยังไม่ล็อกอิน → ช่อง username/password + ปุ่มเข้าระบบ
 *   2) ล็อกอินแล้ว   → สถานะเครื่อง + ปุ่มเล่นเกม หรือรายการ tier ให้เลือกเครื่อง
 */
public class C1LoginActivity extends Activity {

    /**
     * The two boxes are shown opposite each other: the login form while no token is held, and the
     * machine view after sign-in.
     */
    private LinearLayout loginBox, machineBox;
    private EditText userField, passField;
    private TextView statusText;

    private TextView machineName, machineState;
    private Button loginBtn, connectBtn, registerBtn;
    private TextView logoutBtn;

    /**
     * Holds the tokens and backend address; a non-null `getToken()` is what this activity treats
     * as being signed in.
     */
    private C1Api api;
    /**
     * Null means no machine is assigned. `doConnect` refuses to start a stream then, and `applyMe`
     * resets it whenever the server reports no machine.
     */
    private String machineId;
    /**
     * Empty when the server sends no address; the connect button stays disabled while it is empty.
     */
    private String machineAddress;
    private String machineAppName;
    private boolean machineOnline;

    /**
     * Every background result goes through this handler because views may only be changed on the
     * main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * True while a poll chain should keep running; `onPause` and `doLogout` set it false.
     */
    private boolean polling;
    /** Bumped whenever polling stops, so an answer from a stopped chain does not reschedule. */
    private int pollChain;
    /** คอนเทนเนอร์สำหรับปุ่มเลือก tier — populate ตอน applyMe ที่ไม่มีเครื่อง */
    private LinearLayout tierBox, tierList;
    /** ถ้า tiers load ครั้งก่อน < 8s → ไม่ load ซ้ำ */
    private long lastTierLoad = 0;
    /**
     * Delay in milliseconds, measured from each applied answer rather than from the start of each
     * request.
     */
    private static final int POLL_MS = 3000;

    // เครดิต + คูปอง
    private LinearLayout creditBox;
    private TextView creditText, creditSub, entState;

    // VPN เครือข่ายร้าน
    private LinearLayout vpnBox;
    private TextView vpnState;
    private Button vpnBtn;
    /**
     * Created lazily by `setupVpn`, so it stays null until the LAN check fails or the VPN button
     * is used.
     */
    private C1Wg wg;
    /**
     * Request code matched in `onActivityResult` to start the tunnel once the user grants VPN
     * permission.
     */
    private static final int REQ_VPN_PERM = 7001;

    /**
     * Shared by `doConnect` and the mic switch; `onRequestPermissionsResult` matches it to turn
     * the mic off on denial.
     */
    private static final int REQ_MIC_PERM = 7002;

    /**
     * Binds the views and listeners. With a saved token it only shows the machine-mode placeholder
     * here, and the real data arrives from the first poll started in `onResume`.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c1_login);
        C1Insets.apply(findViewById(android.R.id.content));
        // Created before the token check at the end of this method, which reads from it.
        api = new C1Api(this);

        loginBox = findViewById(R.id.c1_login_box);
        machineBox = findViewById(R.id.c1_machine_box);
        userField = findViewById(R.id.c1_user);
        passField = findViewById(R.id.c1_pass);
        statusText = findViewById(R.id.c1_status);
        machineName = findViewById(R.id.c1_machine_name);
        machineState = findViewById(R.id.c1_machine_state);
        loginBtn = findViewById(R.id.c1_login_btn);
        connectBtn = findViewById(R.id.c1_connect_btn);
        logoutBtn = findViewById(R.id.c1_logout_btn);
        registerBtn = findViewById(R.id.c1_register_btn);

        loginBtn.setOnClickListener(v -> doLogin());
        registerBtn.setOnClickListener(v -> doRegister());
        logoutBtn.setOnClickListener(v -> doLogout());
        connectBtn.setOnClickListener(v -> doConnect());

        // กดค้างที่โลโก้ = แก้ที่อยู่ระบบ
        findViewById(R.id.c1_logo).setOnLongClickListener(v -> { editBackend(); return true; });

        // toggle เปิดไมค์เข้าเกม — เก็บใน c1_prefs
        setupMic();
        // ปุ่มตั้งค่า → หน้า StreamSettings
        findViewById(R.id.c1_settings_btn).setOnClickListener(v ->
            startActivity(new Intent(this, com.limelight.preferences.StreamSettings.class)));

        // เครดิต + คูปอง
        creditBox = findViewById(R.id.c1_credit_box);
        creditText = findViewById(R.id.c1_credit);
        creditSub = findViewById(R.id.c1_credit_sub);
        entState = findViewById(R.id.c1_ent_state);
        tierBox = findViewById(R.id.c1_tier_box);
        tierList = findViewById(R.id.c1_tier_list);
        // topup (เปิดเว็บ), buy (dialog คูปอง), release (คืนเครื่อง)
        findViewById(R.id.c1_topup_btn).setOnClickListener(v -> openTopUp());
        findViewById(R.id.c1_buy_btn).setOnClickListener(v -> openBuyDialog());
        findViewById(R.id.c1_release_btn).setOnClickListener(v -> doRelease());

        // VPN เครือข่ายร้าน — ซ่อนไว้ จนกว่า checkReachable จะพบว่าเข้า LAN ไม่ได้
        vpnBox = findViewById(R.id.c1_vpn_box);
        vpnState = findViewById(R.id.c1_vpn_state);
        vpnBtn = findViewById(R.id.c1_vpn_btn);
        // Starts hidden; only `checkReachable` shows it, after finding the LAN unreachable.
        vpnBox.setVisibility(View.GONE);

        // ถ้าเคยล็อกอิน → เช็กสถานะ
        if (api.getToken() != null) showMachineMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coupon status and LAN reachability are refreshed after
        // returning from the browser, settings or a stream.
        refreshEntitlements();
        // เช็ก LAN ถ้าเข้าไม่ได้ → แสดงกล่อง VPN
        checkReachable();
        // The `polling` check keeps a second pollTask from being posted when a login has already
        // started a chain.
        if (api.getToken() != null && !polling) { polling = true; ui.post(pollTask); }
    }

    /**
     * Stopping takes three steps: the false flag ends the next run, `pollChain++` blocks the
     * reschedule of an answer still in flight, and `removeCallbacks` drops a run that is already
     * queued.
     */
    @Override protected void onPause() { super.onPause(); polling = false; pollChain++; ui.removeCallbacks(pollTask); }

    /** รีเฟรช me ทันที */
    private void refreshMeNow() {
        // A one-off `me()` outside the poll chain; it applies the answer but never reschedules, so
        // it cannot start a second chain.
        new Thread(() -> { C1Api.Result r = api.me(); ui.post(() -> applyMe(r)); }).start();
    }

    private void showMachineMode() {
        loginBox.setVisibility(View.GONE);
        machineBox.setVisibility(View.VISIBLE);
        machineName.setText("...");
        machineState.setText("กำลังตรวจสอบ");
        // The button stays disabled until `applyMe` has set the address and online state, so it
        // cannot be pressed with values from an earlier session.
        connectBtn.setEnabled(false);
    }

    // ---- login ----
    private void doLogin() {
        // The username is trimmed but the password is not, so spaces inside or around a password
        // are kept.
        final String u = userField.getText().toString().trim();
        final String p = passField.getText().toString();
        if (TextUtils.isEmpty(u) || TextUtils.isEmpty(p)) { statusText.setText("กรอกชื่อผู้ใช้และรหัสผ่าน"); return; }
        // Disabled so a second login thread cannot start while one is in flight; every answer
        // re-enables it.
        loginBtn.setEnabled(false); statusText.setText("กำลังเข้าสู่ระบบ...");
        new Thread(() -> {
            C1Api.Result r = api.login(u, p);
            ui.post(() -> {
                loginBtn.setEnabled(true);
                if (!r.ok()) { statusText.setText(r.message("เข้าสู่ระบบไม่สำเร็จ")); return; }
                // The password is cleared only on success, so a failed attempt can be retried
                // without retyping.
                passField.setText(""); statusText.setText("");
                showMachineMode();
                // Starts polling unless `onResume` has already done so.
                if (!polling) { polling = true; ui.post(pollTask); }
            });
        }).start();
    }

    private void doLogout() {
        // Clears both tokens and stops polling the same way `onPause` does. The credit and tier
        // boxes are hidden too because `applyMe` may have shown them.
        api.setToken(null); api.setRefresh(null); machineId = null; polling = false; pollChain++; ui.removeCallbacks(pollTask);
        loginBox.setVisibility(View.VISIBLE); machineBox.setVisibility(View.GONE);
        creditBox.setVisibility(View.GONE); tierBox.setVisibility(View.GONE);
        statusText.setText("");
    }

    /**
     * ปุ่ม “สมัครไอดี” — dialog 3 ช่อง + ตรวจรูปแบบฝั่งแอป
     * ชื่อผู้ใช้: [a-zA-Z0-9_.-] ยาว >= 3 ตัว
     * รหัสผ่าน: >=8 ตัว / 1 ตัวพิมพ์ใหญ่ / 1 ตัวพิมพ์เล็ก / 1 อักขระพิเศษ
     * ผ่าน → register แล้วล็อกอินต่อ
     */
    private void doRegister() {
        LinearLayout host = new LinearLayout(this);
        host.setOrientation(LinearLayout.VERTICAL);
        // 20 dp converted to pixels; at a density of 2.0, `pad` is 40 px and `pad2` is 20 px.
        int pad = (int) (20 * getResources().getDisplayMetrics().density), pad2 = pad / 2;
        host.setPadding(pad, pad2, pad, 0);

        EditText iUser = regField("ไอดีที่ต้องการ", false);
        EditText iPass = regField("รหัสผ่าน", true);
        EditText iPass2 = regField("ยืนยันรหัสผ่าน", true);
        iUser.setText(userField.getText().toString().trim());   // เติมให้ ถ้าลูกมือพิมพ์ไว้เดิม
        host.addView(iUser); host.addView(iPass); host.addView(iPass2);

        TextView hintV = new TextView(this);
        hintV.setText("รหัสผ่านต้องยาว 8 ตัวขึ้นไป\nมีตัวพิมพ์ใหญ่ ตัวพิมพ์เล็ก และอักขระพิเศษ (เช่น ! @ #)");
        hintV.setTextSize(12); hintV.setTextColor(0xFF8B97B8); hintV.setPadding(0, pad2, 0, 0);
        host.addView(hintV);

        // The positive button gets a null listener here and is rebound in the show listener, so a
        // failed check does not dismiss the dialog as a built-in button click would.
        AlertDialog d = new AlertDialog.Builder(this)
            .setTitle("สมัครไอดีใหม่").setView(host)
            .setPositiveButton("สมัคร", null).setNegativeButton("ยกเลิก", null).create();
        // `getButton` only returns the button once the dialog is shown, which is why the rebinding
        // happens inside the show listener.
        d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(vv -> {
            String u = iUser.getText().toString().trim(), p = iPass.getText().toString(), p2 = iPass2.getText().toString();
            String err = null;
            // Rules run in order and the first failure wins. "ab" fails on length before the
            // character set is checked. "Abcdefg!" passes: 8 characters, upper A, lowercase
            // letters, and the special character !.
            if (u.length() < 3) err = "ไอดีต้องยาวอย่างน้อย 3 ตัว";
            else if (!u.matches("[A-Za-z0-9_.\\-]+")) err = "ไอดีใช้ได้แค่ a-z A-Z 0-9 _ . -";
            else if (!p.equals(p2)) err = "รหัสผ่านสองช่องไม่ตรงกัน";
            else if (p.length() < 8) err = "รหัสผ่านต้องยาวอย่างน้อย 8 ตัว";
            else if (!p.matches(".*[A-Z].*")) err = "ต้องมีตัวพิมพ์ใหญ่ (A-Z) อย่างน้อย 1 ตัว";
            else if (!p.matches(".*[a-z].*")) err = "ต้องมีตัวพิมพ์เล็ก (a-z) อย่างน้อย 1 ตัว";
            else if (!p.matches(".*[^A-Za-z0-9].*")) err = "ต้องมีอักขระพิเศษ (เช่น ! @ # $ %) อย่างน้อย 1 ตัว";
            if (err != null) { hintV.setText(err); hintV.setTextColor(0xFFFF6B6B); return; }
            // Disabled to stop a double submit; it is re-enabled only when registration fails.
            vv.setEnabled(false); hintV.setTextColor(0xFF8B97B8); hintV.setText("กำลังสมัคร...");
            new Thread(() -> {
                C1Api.Result r = api.register(u, p);
                ui.post(() -> {
                    if (!r.ok()) { vv.setEnabled(true); hintV.setTextColor(0xFFFF6B6B);
                        hintV.setText(r.message("สมัครไม่สำเร็จ")); return; }
                    d.dismiss();
                    // `doLogin` reads from the form fields, so the new credentials are copied
                    // there before it is called.
                    userField.setText(u); passField.setText(p);
                    statusText.setText("สมัครสำเร็จ กำลังเข้าสู่ระบบ...");
                    doLogin();
                });
            }).start();
        }));
        d.show();
    }

    private EditText regField(String hint, boolean pass) {
        EditText e = new EditText(this); e.setHint(hint); e.setSingleLine(true);
        e.setInputType(pass ? android.text.InputType.TYPE_CLASS_TEXT
                              | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                            : android.text.InputType.TYPE_CLASS_TEXT);
        return e;
    }

    // =====================================================================
    // tier: dynamic list ของ tier + ปุ่มเลือก
    // populate ใน LinearLayout tierList ที่อยู่ใน XML — ตอน applyMe ที่ไม่มีเครื่อง
    // =====================================================================
    private void loadTiers() {
        // `applyMe` calls this on every poll while no machine is assigned. With 3 s polls after a
        // load at t=0, the polls at 3 and 6 s are skipped and the one at 9 s reloads.
        if (System.currentTimeMillis() - lastTierLoad < 8000) return;   // debounce
        // The timestamp is set before the request, so a failed request also counts toward the 8 s
        // wait.
        lastTierLoad = System.currentTimeMillis();
        new Thread(() -> {
            // Returns silently on failure, leaving the previous list on screen.
            C1Api.Result r = api.tiers(); if (!r.ok() || r.body == null) return;
            org.json.JSONArray arr = r.body.optJSONArray("tiers"); if (arr == null) return;
            ui.post(() -> {
                // The list is rebuilt from scratch on each load so rows do not pile up.
                tierList.removeAllViews();
                for (int i = 0; i < arr.length(); i++) { JSONObject t = arr.optJSONObject(i); if (t != null) addTierRow(t); }
            });
        }).start();
    }

    /**
     * Adds three views per tier: a header, a free-machine count and a claim button. The button is
     * enabled only when `free` is above 0.
     */
    private void addTierRow(JSONObject t) {
        final String id = t.optString("id");
        final int free = t.optInt("free", 0);
        // header: ชื่อ tier + cpu detail
        TextView h = new TextView(this);
        // The tier name falls back to its id when absent.
        h.setText(t.optString("name", id) + "   " + t.optString("cpu", ""));
        h.setTextColor(0xFFE7ECF7); h.setTextSize(16);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hlp.topMargin = dp(14); h.setLayoutParams(hlp);
        tierList.addView(h);
        // จำนวนเครื่องว่าง
        TextView sub = new TextView(this);
        sub.setText(free > 0 ? "ว่าง " + free + " เครื่อง" : "เต็มทุกเครื่อง");
        sub.setTextColor(free > 0 ? 0xFF3DDC84 : 0xFFEF4444); sub.setTextSize(13);
        tierList.addView(sub);
        final Button btn = new Button(this);
        btn.setText("เลือกเครื่องนี้"); btn.setAllCaps(false);
        btn.setTextColor(free > 0 ? 0xFF1A1300 : 0xFF6B7797);
        btn.setBackgroundResource(free > 0 ? R.drawable.c1_btn_gold : R.drawable.c1_btn_ghost);
        btn.setEnabled(free > 0);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(46));
        blp.topMargin = dp(8); btn.setLayoutParams(blp);
        // The button itself is passed so `claimTier` can disable it and restore it on failure.
        btn.setOnClickListener(v -> claimTier(id, btn));
        tierList.addView(btn);
    }

    /**
     * On success it resets `lastTierLoad` so the next `loadTiers` is not held back, and
     * `refreshMeNow` should then see a machine and switch to the machine box.
     */
    private void claimTier(String tierId, Button btn) {
        btn.setEnabled(false); btn.setText("กำลังจองเครื่อง...");
        new Thread(() -> {
            C1Api.Result r = api.autoClaim(tierId);
            ui.post(() -> {
                if (!r.ok()) { btn.setEnabled(true); btn.setText("เลือกเครื่องนี้");
                    statusText.setText(r.message("จองเครื่องไม่สำเร็จ")); return; }
                // invalidate cache ของ tier แล้ว refresh ทันที
                lastTierLoad = 0;
                refreshMeNow();
            });
        }).start();
    }

    /** คืนเครื่อง แล้วรีเฟรชให้กลับไปหน้าเลือก tier */
    private void doRelease() {
        new AlertDialog.Builder(this).setTitle("เปลี่ยนเครื่อง / เลิกเล่น")
            .setMessage("คืนเครื่องให้คนถัดไปเลยไหม\n\nเครื่องจะรีสตาร์ต และงานที่ค้างไว้จะหาย")
            .setPositiveButton("คืนเครื่อง", (d, w) -> new Thread(() -> {
                api.release();
                ui.post(() -> {
                    machineId = null;
                    // Zeroed so the tier list reloads at once if the refresh shows no machine.
                    lastTierLoad = 0;
                    refreshMeNow();
                });
            }).start())
            .setNegativeButton("ยกเลิก", null).show();
    }

    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    // =====================================================================
    // เครดิต + เวลาคงเหลือ + คูปอง
    // =====================================================================

    /** แสดงเครดิต + อัตราต่อชั่วโมง + เวลาเล่นคงเหลือ */
    private void showCredit(JSONObject me) {
        creditBox.setVisibility(View.VISIBLE);
        if (me.isNull("balance")) {
            creditText.setText("-"); creditSub.setText("กำลังตรวจสอบยอด...");
        } else {
            creditText.setText("B " + me.optInt("balance"));
            int rate = me.optInt("rate_per_hour", 0);
            int mleft = me.optInt("minutes_left", -1);
            StringBuilder sb = new StringBuilder();
            if (rate > 0) sb.append(rate).append(" บาท/ชม.");
            if (mleft >= 0) { if (sb.length() > 0) sb.append("   "); sb.append("เล่นต่อได้ ").append(mleft).append(" นาที"); }
            creditSub.setText(sb.toString());
        }
    }

    /** เปิดหน้าเติมเงิน (dashboard/billing) ในเบราว์เซอร์ */
    private void openTopUp() {
        String billing = api.getBackend().replace("//api.", "//").replaceAll("/+$", "") + "/dashboard/billing";
        // The catch also covers a device with no app that can open the link.
        try { startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(billing))); }
        catch (Exception e) { statusText.setText("เปิดหน้าเติมเงินไม่ได้ — เข้าเว็บร้านแล้วเติมได้เลย"); }
    }

    /** แสดงสถานะคูปอง/สิทธิ์ที่มี */
    private void refreshEntitlements() {
        // Accepts either an "entitlements" or an "items" array. The first entry in use wins and
        // ends the loop; otherwise the first entry's ready or not-yet state is kept. For [usable
        // A, in_use B] it shows "กำลังใช้: B". With no entries the text is cleared to empty.
        new Thread(() -> {
            C1Api.Result r = api.entitlements();
            if (!r.ok() || r.body == null) return;
            org.json.JSONArray arr = r.body.optJSONArray("entitlements");
            if (arr == null) arr = r.body.optJSONArray("items");
            String s = "";
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject e = arr.optJSONObject(i); if (e == null) continue;
                    String t = e.optString("detail", "");
                    if (e.optBoolean("in_use")) { s = "กำลังใช้: " + t; break; }
                    if (s.isEmpty()) s = e.optBoolean("usable_now") ? "พร้อมใช้: " + t
                                                                   : "ยังไม่ถึงเวลาใช้: " + t;
                }
            }
            // Copied to a final local because the lambda cannot capture `s`, which is reassigned.
            final String fs = s; ui.post(() -> entState.setText(fs));
        }).start();
    }

    /** ซื้อคูปอง — ดึงรายการสินค้าแล้ว confirm ซื้อ */
    private void openBuyDialog() {
        new Thread(() -> {
            C1Api.Result r = api.entProducts();
            ui.post(() -> {
                if (!r.ok() || r.body == null) { statusText.setText(r.message("ดึงรายการคูปองไม่สำเร็จ")); return; }
                org.json.JSONArray arr = r.body.optJSONArray("products");
                if (arr == null || arr.length() == 0) { statusText.setText("ยังไม่มีคูปองให้ซื้อ"); return; }
                // Parallel arrays: the index passed by `setItems` picks both the id and the label.
                // Null entries get an empty id and a price of 0.
                final String[] ids = new String[arr.length()];
                String[] labels = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    ids[i] = o == null ? "" : o.optString("id");
                    labels[i] = (o == null ? "" : o.optString("name", ids[i]))
                        + "   B " + (o == null ? 0 : o.optInt("price"));
                }
                new AlertDialog.Builder(this).setTitle("ซื้อคูปอง / บัตรเหมา")
                    .setItems(labels, (d, idx) -> confirmBuy(ids[idx], labels[idx]))
                    .setNegativeButton("ปิด", null).show();
            });
        }).start();
    }

    private void confirmBuy(final String productId, final String label) {
        new AlertDialog.Builder(this).setTitle("ยืนยันการซื้อ")
            .setMessage(label + "\n\nหักจากเครดิตในบัญชีทันที")
            .setPositiveButton("ซื้อเลย", (d, w) -> new Thread(() -> {
                C1Api.Result r = api.buyEntitlement(productId);
                ui.post(() -> {
                    statusText.setText(r.ok() ? "ซื้อสำเร็จแล้ว" : r.message("ซื้อไม่สำเร็จ"));
                    // Both are refreshed because a purchase changes the coupon list and deducts
                    // credit.
                    refreshEntitlements(); refreshMeNow();   // อัปเดตสถานะคูปอง + ยอดเครดิต
                });
            }).start())
            .setNegativeButton("ยกเลิก", null).show();
    }

    private void showVpnState(String s, boolean connected) {
        vpnState.setText("● เครือข่ายร้าน: " + s);
        vpnBtn.setText(connected ? "ตัดการเชื่อมต่อ" : "เชื่อมต่อเครือข่ายร้าน");
    }

    /**
     * `connect` runs on a background thread. Only on success is the LAN rechecked, which hides the
     * VPN box if the shop network is now reachable.
     */
    private void startTunnel() {
        vpnState.setText("● กำลังเชื่อมเครือข่ายร้าน...");
        new Thread(() -> {
            if (wg.connect(api)) ui.post(() -> checkReachable());
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_VPN_PERM) {
            // The tunnel starts only after the system permission screen returns OK.
            if (resultCode == RESULT_OK) startTunnel();
            else vpnState.setText("ยังไม่ได้อนุญาตให้แอปสร้าง VPN");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /** เปิดหน้าสตรีมไปยังเครื่องที่จองไว้ (ขอสิทธิ์ไมค์ก่อน ถ้าเปิดไมค์ไว้) */
    private void doConnect() {
        if (machineId == null || machineAddress.isEmpty()) return;
        if (micEnabled() && !C1Mic.hasPermission(this)) {
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQ_MIC_PERM);
            return;
        }
        Intent i = new Intent(this, C1ConnectActivity.class);
        // Extras read by `C1ConnectActivity`; the app name defaults to "Desktop" in `applyMe`.
        i.putExtra("c1.mic", micEnabled());
        i.putExtra("c1.machine_id", machineId);
        i.putExtra("c1.address", machineAddress);
        i.putExtra("c1.app_name", machineAppName);
        startActivity(i);
    }

    private final Runnable pollTask = new Runnable() {
        @Override public void run() {
            if (!polling) return;
            // Captured before the request so the reschedule check can tell whether this chain was
            // stopped in the meantime.
            final int chain = pollChain;
            new Thread(() -> {
                C1Api.Result r = api.me();
                // The next poll is scheduled only after this response has been applied. That keeps
                // at most one me() request in flight, and the 3 s gap runs from each answer, not
                // at a fixed rate. The chain is checked again because onPause or logout may have
                // stopped it while the request was out, and a resume or login may have started another.
                ui.post(() -> { applyMe(r); if (polling && chain == pollChain) ui.postDelayed(pollTask, POLL_MS); });
            }).start();
        }
    };

    private void applyMe(C1Api.Result r) {
        // `doLogout` clears `statusText`, so the expiry message has to be set after it.
        if (r.code == 401) { doLogout(); statusText.setText("เซสชันหมดอายุ กรุณาเข้าสู่ระบบใหม่"); return; }
        // An answer that lands after logout shows nothing on the login form.
        if (api.getToken() == null) return;
        // Keeps the last machine details on screen but blocks play until a good answer arrives.
        if (!r.ok() || r.body == null) { machineState.setText(r.message("ติดต่อระบบไม่ได้")); connectBtn.setEnabled(false); return; }

        // เครดิต + เวลาคงเหลือ (แสดงตลอด ไม่ขึ้นกับเครื่อง)
        showCredit(r.body);

        JSONObject m = r.body.optJSONObject("machine");
        if (m == null) {
            // ไม่มีเครื่อง → แสดงรายการ tier ให้เลือก
            machineId = null; machineBox.setVisibility(View.GONE); tierBox.setVisibility(View.VISIBLE);
            loadTiers();
            return;
        }
        tierBox.setVisibility(View.GONE); machineBox.setVisibility(View.VISIBLE);
        // Null when the machine has no id, which makes `doConnect` do nothing.
        machineId = m.optString("id", null);
        machineAddress = m.optString("address", "");
        machineAppName = m.optString("app", "Desktop");
        machineOnline = m.optBoolean("online", false);
        // The display name falls back to the machine id.
        machineName.setText(m.optString("name", machineId));
        machineState.setText(machineOnline ? "● พร้อมเล่น" : "● กำลังเปิดเครื่อง...");
        // กดเล่นได้เมื่อเครื่อง online และมีที่อยู่แล้วเท่านั้น
        connectBtn.setEnabled(machineOnline && !machineAddress.isEmpty());
    }

    /** เช็กว่าเข้า LAN ได้ไหม — ไม่ได้ → แสดงกล่อง VPN */
    private void checkReachable() {
        new Thread(() -> {
            boolean lan = api.lanReachable();
            ui.post(() -> {
                if (lan) { vpnBox.setVisibility(View.GONE); }
                else     { vpnBox.setVisibility(View.VISIBLE); setupVpn(); }
            });
        }).start();
    }

    private boolean micEnabled() {
        // The mic defaults to on when the preference has never been saved.
        return getSharedPreferences("c1_prefs", MODE_PRIVATE).getBoolean("mic", true);
    }

    /** toggle เปิดไมค์ (default เปิด) — ถ้าเปิดแต่ยังไม่มีสิทธิ์ → ขอสิทธิ์ */
    private void setupMic() {
        CheckBox sw = findViewById(R.id.c1_mic_switch);
        sw.setChecked(micEnabled());
        sw.setOnCheckedChangeListener((b, on) -> {
            // Saved before the permission request, so a denial in `onRequestPermissionsResult` can
            // overwrite it with false.
            getSharedPreferences("c1_prefs", MODE_PRIVATE).edit().putBoolean("mic", on).apply();
            if (on && !C1Mic.hasPermission(this)) {
                requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQ_MIC_PERM);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a denial is handled; an empty result from a cancelled request counts as one.
        // `setChecked(false)` fires the switch listener, which saves false again but asks for
        // nothing, since `on` is false.
        if (requestCode == REQ_MIC_PERM
                && (grantResults.length <= 0 || grantResults[0] != android.content.pm.PackageManager.PERMISSION_GRANTED)) {
            // ไม่ได้สิทธิ์ → ปิดไมค์ไว้
            getSharedPreferences("c1_prefs", MODE_PRIVATE).edit().putBoolean("mic", false).apply();
            ((CheckBox) findViewById(R.id.c1_mic_switch)).setChecked(false);
            statusText.setText("ไม่ได้อนุญาตไมโครโฟน — จะเข้าเกมได้แต่ไม่มีเสียงพูด");
        }
    }

    /**
     * The listener is registered only when `wg` is first created. Later calls only rebind the
     * button and refresh the label. Callbacks are posted to `ui` so they can arrive from any
     * thread.
     */
    private void setupVpn() {
        if (wg == null) {
            wg = C1Wg.get(this);
            wg.setListener(new C1Wg.Listener() {
                @Override public void onState(String s, boolean ok) { ui.post(() -> showVpnState(s, ok)); }
                @Override public void onError(String m) { ui.post(() -> vpnState.setText("เชื่อมเครือข่ายร้านไม่สำเร็จ: " + m)); }
                @Override public void onNeedPermission(Intent intent) {
                    ui.post(() -> startActivityForResult(intent, REQ_VPN_PERM));
                }
            });
        }
        vpnBtn.setOnClickListener(v -> doVpn());
        showVpnState(wg.isConnected() ? "เชื่อมต่อแล้ว" : "ยังไม่ได้เชื่อมต่อ", wg.isConnected());
    }

    /** toggle: เชื่อมอยู่ → ตัด, ไม่ได้เชื่อม → ขอสิทธิ์ VPN (ถ้าจำเป็น) แล้วเชื่อม */
    private void doVpn() {
        if (wg == null) setupVpn();
        if (wg.isConnected()) { new Thread(() -> wg.disconnect()).start(); return; }
        Intent perm = wg.permissionIntent();
        if (perm != null) { startActivityForResult(perm, REQ_VPN_PERM); }
        else startTunnel();
    }

    /** แก้ที่อยู่ระบบ (manual override ลูกมือไม่ต้องแตะ) */
    private void editBackend() {
        final EditText et = new EditText(this);
        et.setText(api.getBackend()); et.setSelectAllOnFocus(true);
        new AlertDialog.Builder(this).setTitle("ที่อยู่ระบบ")
            .setMessage("ปกติไม่ต้องแก้ — ใช้ตอนทดสอบเท่านั้น")
            .setView(et).setPositiveButton("บันทึก", (d, w) -> {
                String v = et.getText().toString().trim();
                if (!v.isEmpty()) {
                    if (!v.startsWith("http")) v = "http://" + v;
                    api.setBackend(v);
                    statusText.setText("บันทึกที่อยู่ระบบแล้ว");
                }
            }).setNeutralButton("ค่าเริ่มต้น", (d, w) -> {
                api.setBackend(C1Api.DEFAULT_BACKEND); statusText.setText("คืนค่าเริ่มต้นแล้ว");
            })
            .setNegativeButton("ยกเลิก", null).show();
    }
}
