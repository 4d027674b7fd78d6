/*
 * Calls C1Api directly on a fresh ShopRig for each test and checks each answer's code, body or
 * message. Where a call changes something, the test also checks ShopBackend's own state or request
 * counts. The main test takes one account through reachability, register, login, tiers, claim,
 * reserve, pairing, release, entitlements and VPN registration in that order, because later steps
 * rely on earlier ones. The other tests cover the token refresh and its clearing, the fallback
 * login, the device-ticket OAuth exchange and a backend that never answers.
 */
package com.limelight.c1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.limelight.ShopRig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every public call of C1Api against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class C1ApiTest {

    private ShopRig rig;
    private C1Api api;

    @Before public void up() throws Exception {
        rig = new ShopRig();
        api = new C1Api(rig.app);
    }

    @After public void down() { rig.close(); }

    @Test public void everyCallReachesTheBackendAndReadsItsAnswer() throws Exception {
        assertTrue(api.reachable());
        assertTrue(api.lanReachable());
        assertTrue(api.register("newbie", "Pass!word1").ok());
        // A second register under the same name fails, and message returns the backend's text
        // instead of the given fallback.
        assertEquals("ไอดีนี้มีคนใช้แล้ว", api.register("newbie", "x").message("fallback"));

        assertTrue(api.login("0812345678", "Secret!23").ok());
        assertEquals("0812345678", api.getDisplayName());
        // 200 is the balance the rig gave this account.
        assertEquals(200, api.me().body.getInt("balance"));
        // Tier index 2 reports zero free machines; LoginActivityTest relies on the same row being
        // shown as disabled.
        assertEquals(0, api.tiers().body.getJSONArray("tiers").getJSONObject(2).getInt("free"));
        assertEquals("PC-01", api.autoClaim("standard").body.getJSONObject("machine").getString("id"));
        assertEquals(1080, api.reserve("PC-01").body.getInt("max_height"));
        assertTrue(api.keepalive("PC-01").ok());
        assertTrue(api.pair("PC-01", "1234").ok());
        assertTrue(api.release().ok());
        assertNull(rig.backend.machineHolder("PC-01"));

        assertEquals("day", api.entProducts().body.getJSONArray("products").getJSONObject(0).getString("id"));
        // The day pass is bought out of 200, and the week pass that follows is refused for lack of
        // credit. The balance ends at 101, so the day pass cost 99.
        assertTrue(api.buyEntitlement("day").ok());
        assertEquals("เครดิตไม่พอ", api.buyEntitlement("week").message("fallback"));
        assertEquals(1, api.entitlements().body.getJSONArray("entitlements").length());
        assertEquals(101, rig.backend.balance("0812345678"));

        assertFalse(api.vpnStatus().body.getBoolean("registered"));
        // A key that is too short gets 400 and leaves the account unregistered, as the next status
        // check confirms.
        assertEquals(400, api.wgRegister("short", "dev", "phone").code);
        assertFalse(api.vpnStatus().body.getBoolean("registered"));
        assertEquals("10.8.0.0/24", api.wgRegister("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", "dev", "phone")
                .body.getString("allowed_ips"));
        assertTrue(api.vpnStatus().body.getBoolean("registered"));
        // Switching to another account's access token shows that the VPN registration is kept per
        // account.
        api.setToken(rig.backend.issueTokens("newbie")[0]);   // another account: no key of its own
        assertFalse(api.vpnStatus().body.getBoolean("registered"));
    }

    @Test public void anExpiredTokenIsRefreshedOnceAndTheCallReplayed() {
        api.login("0812345678", "Secret!23");
        String old = api.getToken();
        rig.backend.expireAccessTokens();
        // expireAccessTokens makes the next call answer 401. C1Api must refresh once and replay
        // the call, so me succeeds, the token changes, and the refresh endpoint is counted exactly
        // once.
        assertTrue(api.me().ok());
        assertNotEquals(old, api.getToken());
        assertEquals(1, rig.backend.count("POST /api/v1/auth/refresh"));

        // the refresh itself refused: the 401 comes back and both tokens are cleared
        rig.backend.expireAccessTokens();
        rig.backend.revokeRefreshTokens();
        assertEquals(401, api.me().code);
        assertNull(api.getToken());
        assertNull(api.getRefresh());
    }

    @Test public void loginFallsBackToTheLocalLoginWhereTheApiLoginIsMissing() {
        // A wrong password shows the backend's rejection text rather than the fallback.
        assertEquals("เบอร์หรือรหัสผ่านไม่ถูกต้อง", api.login("0812345678", "wrong").message("fallback"));
        // With the API login unavailable, a correct password must go through POST /account/login
        // instead, and the session that comes back still works for me.
        rig.backend.loginApiMissing = true;
        assertTrue(api.login("0812345678", "Secret!23").ok());
        assertEquals(1, rig.backend.count("POST /account/login"));
        assertTrue(api.me().ok());
    }

    @Test public void aDeviceTicketBindsTheOAuthExchangeToItsCookieAndVerifier() throws Exception {
        // A 43-character verifier and its SHA-256 challenge in unpadded, unwrapped base64url form,
        // as PKCE's S256 method uses.
        String verifier = "v".repeat(43);
        String challenge = android.util.Base64.encodeToString(java.security.MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes()), android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING
                | android.util.Base64.NO_WRAP);
        String ticket = api.registerDevice("google", challenge);
        assertTrue(ticket.matches("[0-9a-f]{32}"));
        String code = rig.backend.issueOAuthCode(ticket, "0812345678");
        // An exchange with a verifier that does not match the challenge gets 401. A fresh code is
        // then issued for the second, correct attempt.
        assertEquals(401, api.exchangeOAuthCode(code, "w".repeat(43)).code);
        code = rig.backend.issueOAuthCode(ticket, "0812345678");
        // A JWT's base64url header begins with eyJ, which encodes the opening brace of its JSON.
        assertTrue(api.exchangeOAuthCode(code, verifier).body.getJSONObject("data")
                .getJSONObject("tokens").getString("access_token").startsWith("eyJ"));
    }

    @Test public void aBackendThatDoesNotAnswerGivesCodeZeroAndTheShopNetworkHint() {
        // Nothing answers on this loopback port. setBackend also drops the trailing slash, as
        // getBackend shows.
        api.setBackend("http://127.0.0.1:9/");
        assertEquals("http://127.0.0.1:9", api.getBackend());
        C1Api.Result r = api.me();
        // Code 0 means no HTTP answer arrived at all. In that case message gives the app's own
        // shop-network hint, not the fallback passed in.
        assertEquals(0, r.code);
        assertTrue(r.message("x").startsWith("ยังต่อเข้าระบบร้านไม่ได้"));
        assertFalse(api.reachable());
    }
}
