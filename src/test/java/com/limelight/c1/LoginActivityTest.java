/*
 * Drives C1LoginActivity through its login form, register dialog, tier list, machine claim, coupon
 * purchase, settings, backend-address dialog and microphone switch, with ShopBackend answering on
 * real threads. Each step clicks a view, then waits while the main looper runs in real time until
 * the expected text or visibility appears, for at most 8 s. Backend request counts show which
 * endpoint a step used and that polling keeps running. assertLoggedOut checks the state left
 * behind both by a logout and by an expired session.
 */
package com.limelight.c1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.limelight.R;
import com.limelight.ShopRig;
import com.limelight.preferences.StreamSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The staff front page against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private ShopRig rig;
    private ActivityController<C1LoginActivity> page;
    private C1LoginActivity a;

    @Before public void up() throws Exception {
        rig = new ShopRig();
        page = Robolectric.buildActivity(C1LoginActivity.class).setup();
        a = page.get();
    }

    @After public void down() { rig.close(); }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private boolean shown(int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    /**
     * Fails the test if the condition does not hold within 8 s of real time.
     */
    private void await(java.util.function.BooleanSupplier cond) { assertTrue(ShopRig.await(cond, 8000)); }

    /**
     * Runs only the tasks already due on the paused looper, without moving its clock. This is for
     * steps that need no backend answer.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private void login(String user, String password) {
        ((EditText) a.findViewById(R.id.c1_user)).setText(user);
        ((EditText) a.findViewById(R.id.c1_pass)).setText(password);
        a.findViewById(R.id.c1_login_btn).performClick();
    }

    /** Logged out: no token kept, only the login form shown, and a pause and resume signs nobody in. */
    private void assertLoggedOut() {
        // A fresh C1Api built on the activity sees only what is stored, so null here means the
        // tokens were removed from storage and not just from the page.
        C1Api api = new C1Api(a);
        assertNull(api.getToken());
        assertNull(api.getRefresh());
        assertTrue(shown(R.id.c1_login_box));
        assertFalse(shown(R.id.c1_credit_box) || shown(R.id.c1_tier_box) || shown(R.id.c1_machine_box));
        // The entitlements count marks the resume. Waiting for it to rise proves the resumed page
        // refreshed, and the 1.5 s that follow prove no token came back.
        int asked = rig.backend.count("GET /account/entitlements");
        page.pause().resume();
        await(() -> rig.backend.count("GET /account/entitlements") > asked);
        assertFalse(ShopRig.await(() -> api.getToken() != null, 1500));
        assertTrue(shown(R.id.c1_login_box));
    }

    private Button tierButton(int row) {
        LinearLayout list = a.findViewById(R.id.c1_tier_list);
        // Three tiers with three views each make nine children. The button is the third view of
        // its row, so row 2 is child 8.
        await(() -> list.getChildCount() == 9);
        return (Button) list.getChildAt(row * 3 + 2);
    }

    @Test public void loginChecksItsFieldsSignsInPollsAndLogsOutOnExpiry() {
        login(" ", "");
        // The status is read without waiting, so a blank user name is caught on the device before
        // any request is made.
        assertEquals("กรอกชื่อผู้ใช้และรหัสผ่าน", text(R.id.c1_status));
        login("0812345678", "nope");
        await(() -> text(R.id.c1_status).equals("เบอร์หรือรหัสผ่านไม่ถูกต้อง"));

        rig.backend.loginApiMissing = true;   // a backend with only /account/login
        login("0812345678", "Secret!23");
        // Credit shows the balance of 200 with the B prefix.
        await(() -> shown(R.id.c1_tier_box) && text(R.id.c1_credit).equals("B 200"));
        assertEquals(1, rig.backend.count("POST /account/login"));
        assertFalse(shown(R.id.c1_login_box));
        // The numbers on this line follow from the balance: 200 at 40 an hour lasts 5 hours, which
        // is 300 minutes.
        assertEquals("40 บาท/ชม.   เล่นต่อได้ 300 นาที", text(R.id.c1_credit_sub));
        int polls = rig.backend.count("GET /account/me");
        // The me endpoint is asked again with no click, which shows the page is polling.
        await(() -> rig.backend.count("GET /account/me") > polls);

        // With both tokens dead, the next poll's refresh fails, and the page falls back to the
        // login form with the session-expired message.
        rig.backend.expireAccessTokens();
        rig.backend.revokeRefreshTokens();
        await(() -> shown(R.id.c1_login_box));
        assertEquals("เซสชันหมดอายุ กรุณาเข้าสู่ระบบใหม่", text(R.id.c1_status));
        assertLoggedOut();
    }

    @Test public void registerChecksItsRulesInOrderThenRegistersAndSignsIn() {
        a.findViewById(R.id.c1_register_btn).performClick();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is a vertical form: the id, password and repeat fields at indexes 0 to
        // 2, and the message view at index 3.
        LinearLayout form = (LinearLayout) shadowOf(d).getView();
        // The dialog shows one message at a time. Each row breaks a rule and expects that rule's
        // message, and from the third row on the id is valid, so only the passwords vary.
        String[][] cases = {
            {"ab", "x", "x", "ไอดีต้องยาวอย่างน้อย 3 ตัว"},
            {"a b", "x", "x", "ไอดีใช้ได้แค่ a-z A-Z 0-9 _ . -"},
            {"staff1", "Abcdef!1", "Abcdef!2", "รหัสผ่านสองช่องไม่ตรงกัน"},
            {"staff1", "Ab!1", "Ab!1", "รหัสผ่านต้องยาวอย่างน้อย 8 ตัว"},
            {"staff1", "abcdefg!", "abcdefg!", "ต้องมีตัวพิมพ์ใหญ่ (A-Z) อย่างน้อย 1 ตัว"},
            {"staff1", "ABCDEFG!", "ABCDEFG!", "ต้องมีตัวพิมพ์เล็ก (a-z) อย่างน้อย 1 ตัว"},
            {"staff1", "Abcdefgh", "Abcdefgh", "ต้องมีอักขระพิเศษ (เช่น ! @ # $ %) อย่างน้อย 1 ตัว"},
        };
        for (String[] c : cases) {
            for (int i = 0; i < 3; i++) ((EditText) form.getChildAt(i)).setText(c[i]);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(c[3], ((TextView) form.getChildAt(3)).getText().toString());
        }
        ((EditText) form.getChildAt(1)).setText("Abcdefg!");
        ((EditText) form.getChildAt(2)).setText("Abcdefg!");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shown(R.id.c1_tier_box));
        assertFalse(d.isShowing());
        assertEquals(1, rig.backend.count("POST /account/register"));
    }

    @Test public void tiersClaimPlayAndRelease() {
        login("0812345678", "Secret!23");
        Button vip = tierButton(2);
        // The third tier has no free machine, so its button is disabled, and child 7, the view
        // beside it, shows the all-full text.
        assertFalse(vip.isEnabled());
        assertEquals("เต็มทุกเครื่อง", ((TextView) ((LinearLayout) a.findViewById(R.id.c1_tier_list)).getChildAt(7))
                .getText().toString());

        // hold gives PC-02 to another account before the click, so claiming the second tier now
        // fails with the tier-full message.
        rig.backend.hold("PC-02", "someone");
        tierButton(1).performClick();
        await(() -> text(R.id.c1_status).equals("เครื่องในกลุ่มนี้เต็ม"));

        tierButton(0).performClick();
        // The wait covers both the machine box appearing and the connect button becoming enabled
        // after the claim of PC-01.
        await(() -> shown(R.id.c1_machine_box) && a.findViewById(R.id.c1_connect_btn).isEnabled());
        assertEquals("PC-01", text(R.id.c1_machine_name));
        assertEquals("● พร้อมเล่น", text(R.id.c1_machine_state));

        // With the audio permission already granted, connect starts C1ConnectActivity directly
        // with c1.mic set to true. The machine id, its address and the app name come from the
        // claim.
        shadowOf(rig.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.findViewById(R.id.c1_connect_btn).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(C1ConnectActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("PC-01", play.getStringExtra("c1.machine_id"));
        assertEquals("127.0.0.1", play.getStringExtra("c1.address"));
        assertEquals("Desktop", play.getStringExtra("c1.app_name"));
        assertTrue(play.getBooleanExtra("c1.mic", false));

        a.findViewById(R.id.c1_release_btn).performClick();
        // Release asks for confirmation first. The positive button frees PC-01 on the backend and
        // returns to the tier list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shown(R.id.c1_tier_box));
        assertNull(rig.backend.machineHolder("PC-01"));
    }

    @Test public void couponsTopUpSettingsBackendAddressAndLogout() throws Exception {
        login("0812345678", "Secret!23");
        await(() -> shown(R.id.c1_tier_box));
        a.findViewById(R.id.c1_buy_btn).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Coupon item 0 is the day pass. 200 less its price leaves 101, the same figure C1ApiTest
        // reaches through the API.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> text(R.id.c1_status).equals("ซื้อสำเร็จแล้ว") && text(R.id.c1_ent_state).equals("พร้อมใช้: บัตรเหมาวัน")
                && text(R.id.c1_credit).equals("B 101"));

        // reset clears the last dialog, so the await below can only see the new one.
        ShadowAlertDialog.reset();
        a.findViewById(R.id.c1_buy_btn).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Item 1, the week pass, is refused with 101 left, and the backend's not-enough-credit
        // text is shown.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> text(R.id.c1_status).equals("เครดิตไม่พอ"));

        a.findViewById(R.id.c1_topup_btn).performClick();
        // Top-up opens the backend's billing page as a view intent, and settings opens
        // StreamSettings.
        assertEquals(rig.backend.url() + "/dashboard/billing", shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.c1_settings_btn).performClick();
        assertEquals(StreamSettings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // a poll's answer that comes in after the logout is not shown
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
        for (long t = System.currentTimeMillis(); shadowOf(Looper.getMainLooper()).isIdle()
                && System.currentTimeMillis() - t < 8000; ) Thread.sleep(10);
        a.findViewById(R.id.c1_logout_btn).performClick();
        idle();
        assertLoggedOut();

        a.findViewById(R.id.c1_logo).performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("127.0.0.1:9");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://127.0.0.1:9", new C1Api(a).getBackend());
        a.findViewById(R.id.c1_logo).performLongClick();
        // The neutral button restores DEFAULT_BACKEND and reports this on the status line.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(C1Api.DEFAULT_BACKEND, new C1Api(a).getBackend());
        assertEquals("คืนค่าเริ่มต้นแล้ว", text(R.id.c1_status));
    }

    @Test public void micSwitchIsKeptAndTurnsOffWhenItsPermissionIsRefused() {
        CheckBox mic = a.findViewById(R.id.c1_mic_switch);
        assertTrue(mic.isChecked());
        mic.setChecked(false);
        // Unchecking is stored at once as mic false in c1_prefs.
        assertFalse(a.getSharedPreferences("c1_prefs", Context.MODE_PRIVATE).getBoolean("mic", true));
        mic.setChecked(true);
        // Checking the switch without the permission granted requests RECORD_AUDIO.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(7002, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result unchecks the switch, stores false again and explains this on the status
        // line.
        assertFalse(mic.isChecked());
        assertFalse(a.getSharedPreferences("c1_prefs", Context.MODE_PRIVATE).getBoolean("mic", true));
        assertEquals("ไม่ได้อนุญาตไมโครโฟน — จะเข้าเกมได้แต่ไม่มีเสียงพูด", text(R.id.c1_status));
    }
}
