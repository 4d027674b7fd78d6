package com.limelight.c1;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * C1 API client.
 * Pure HTTP via HttpURLConnection (no extra deps). All network calls
 * must be made off the main thread by the caller.
 */
public class C1Api {

    public static final String DEFAULT_BACKEND = "https://api.backend.example";
    public static final String LAN_PROBE = "http://192.168.50.55:8000/health";
    private static final String PREFS = "c1_prefs";
    private static final String KEY_TOKEN = "session_token";
    private static final String KEY_REFRESH = "refresh_token";
    private static final String KEY_BACKEND = "backend_url";
    private static final String KEY_LAN_PROBE = "lan_probe";
    private static final String KEY_NAME = "display_name";
    // Per-install profile id, created once and persisted, sent to
    // /api/v1/browser-fingerprint.
    private static final String KEY_PROFILE = "device_profile_id";
    // "c1_browser=<value>" captured from a device call's Set-Cookie and
    // replayed as the Cookie header on later device calls.
    private static final String KEY_DEVICE_COOKIE = "device_cookie";

    public static class Result {
        public final int code;
        public final JSONObject body;
        public final String error;

        Result(int code, JSONObject body, String error) {
            this.code = code;
            this.body = body;
            this.error = error;
        }

        /**
         * Only 2xx counts as success. Code 0 means no HTTP status was received.
         */
        public boolean ok() {
            return code >= 200 && code < 300;
        }

        /**
         * The order is the transport error, then a non-empty server "detail", then the caller's
         * fallback.
         */
        public String message(String fallback) {
            if (error != null) return error;
            if (body != null) {
                String msg = body.optString("detail", "");
                if (!msg.isEmpty()) return msg;
            }
            return fallback;
        }
    }

    private final SharedPreferences prefs;

    public C1Api(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getBackend() {
        return prefs.getString(KEY_BACKEND, DEFAULT_BACKEND);
    }

    /** True when the LAN backend answers its health probe with 200.
     *  Short timeout so an off-LAN check doesn't stall the caller. */
    public boolean lanReachable() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(prefs.getString(KEY_LAN_PROBE, LAN_PROBE)).openConnection();
            // A 4 s connect and read timeout keeps the probe short. Any exception, including
            // timeout, yields false.
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            return conn.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public String getDisplayName() {
        return prefs.getString(KEY_NAME, "");
    }

    /** Stable per-install id (32 hex chars). Created once on first use and
     *  persisted. */
    private String deviceProfileId() {
        String stored = prefs.getString(KEY_PROFILE, null);
        // A stored value that is not exactly 32 lowercase hex chars is replaced by a fresh id.
        if (stored != null && stored.matches("[0-9a-f]{32}")) return stored;
        byte[] raw = new byte[16];
        new SecureRandom().nextBytes(raw);
        StringBuilder sb = new StringBuilder(32);
        // 16 random bytes become 32 hex chars. Negative bytes format within byte width, e.g. -1 →
        // "ff" and 10 → "0a". Locale.US keeps the digits ASCII.
        for (byte b : raw) sb.append(String.format(Locale.US, "%02x", b));
        String id = sb.toString();
        // apply() writes asynchronously. The id is returned straight away, not read back.
        prefs.edit().putString(KEY_PROFILE, id).apply();
        return id;
    }

    /** Registers this install's profile id (optionally bound to an OAuth
     *  provider + nonce) and returns the server-issued device_ticket.
     *  Best-effort: returns null if the request fails or the ticket is
     *  not 32 hex chars. */
    public String registerDevice(String appOauthProvider, String appOauthNonce) {
        String deviceTicket = null;
        try {
            JSONObject body = new JSONObject()
                    .put("profile_id", deviceProfileId())
                    .put("remember_profile", true);
            // The OAuth binding is sent only when both provider and nonce are given.
            if (appOauthProvider != null && appOauthNonce != null) {
                body.put("app_oauth_provider", appOauthProvider)
                    .put("app_oauth_nonce", appOauthNonce);
            }
            Result r = deviceCall("/api/v1/browser-fingerprint", body);
            if (r.ok() && r.body != null) {
                JSONObject data = r.body.optJSONObject("data");
                String t = data != null ? data.optString("device_ticket", "") : "";
                // Any ticket that is not 32 lowercase hex chars is dropped and null is returned.
                deviceTicket = t.matches("[0-9a-f]{32}") ? t : null;
            }
        } catch (Exception ignored) { /* non-fatal */ }
        return deviceTicket;
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public String getRefresh() {
        String r = prefs.getString(KEY_REFRESH, null);
        // An empty stored refresh token counts as absent, so refreshAccess gives up at once.
        return (r == null || r.isEmpty()) ? null : r;
    }

    public void setBackend(String url) {
        prefs.edit().putString(KEY_BACKEND, url.replaceAll("/+$", "")).apply();
    }

    public void setToken(String token) {
        SharedPreferences.Editor e = prefs.edit();
        // null removes the key, so later authenticated calls go out without an Authorization
        // header.
        if (token == null) e.remove(KEY_TOKEN); else e.putString(KEY_TOKEN, token);
        e.apply();
    }

    public void setRefresh(String token) {
        SharedPreferences.Editor e = prefs.edit();
        if (token == null || token.isEmpty()) e.remove(KEY_REFRESH); else e.putString(KEY_REFRESH, token);
        e.apply();
    }

    public void setDisplayName(String name) {
        prefs.edit().putString(KEY_NAME, name == null ? "" : name).apply();
    }

    // ---- calls ---------------------------------------------------------

    public boolean reachable() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(getBackend() + "/health").openConnection();
            // Probes the stored backend's /health with the same 4 s timeouts. Any exception yields
            // false.
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            return conn.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Username/password login against /account/login → sets session token
     *  and display name on success. */
    private Result loginLocal(String username, String password) {
        try {
            JSONObject body = new JSONObject()
                    .put("username", username)
                    .put("password", password);
            Result r = call("POST", "/account/login", body, false);
            if (r.ok() && r.body != null) {
                // If session_token is missing, optString returns null and the stored token is
                // removed.
                setToken(r.body.optString("session_token", null));
                setDisplayName(username);
            }
            return r;
        } catch (Exception e) {
            return new Result(0, null, e.getMessage());
        }
    }

    /** Primary login via /api/v1/auth/login; falls back to loginLocal()
     *  when the backend answers 404. */
    public Result login(String phone, String password) {
        try {
            JSONObject body = new JSONObject()
                    .put("phone", phone)
                    .put("password", password);
            Result r = call("POST", "/api/v1/auth/login", body, false);
            // On 404 the phone is sent as the username to the local login.
            if (r.code == 404) {
                // This backend has no /api/v1/auth/login route: use the local login.
                return loginLocal(phone, password);
            }
            if (r.ok() && r.body != null) {
                JSONObject data = r.body.optJSONObject("data");
                JSONObject tokens = data == null ? null : data.optJSONObject("tokens");
                String access = tokens == null ? null : tokens.optString("access_token", null);
                // A 2xx reply without an access token is turned into a code-0 error, so ok() is
                // false for the caller.
                if (access == null || access.isEmpty()) {
                    return new Result(0, null, "เว็บส่งข้อมูลเข้าสู่ระบบมาไม่ครบ");
                }
                setToken(access);
                // A missing refresh token clears any stored one.
                setRefresh(tokens.optString("refresh_token", null));
                JSONObject user = data.optJSONObject("user");
                if (user != null) {
                    // Prefer the server's name, then its phone, then the typed phone.
                    setDisplayName(user.optString("name", user.optString("phone", phone)));
                }
            }
            return r;
        } catch (Exception e) {
            return new Result(0, null, e.getMessage());
        }
    }

    public Result register(String username, String password) {
        try {
            return call("POST", "/account/register",
                    new JSONObject().put("username", username).put("password", password), false);
        } catch (Exception e) {
            return new Result(0, null, e.getMessage());
        }
    }

    public Result me() {
        return call("GET", "/account/me", null, true);
    }

    public Result tiers() {
        return call("GET", "/machines/tiers", null, true);
    }

    public Result release() {
        return call("POST", "/account/release", null, true);
    }

    /** Asks the server to assign a machine of the given tier. */
    public Result autoClaim(String tier) {
        JSONObject body = new JSONObject();
        // If building the request body fails, a code-0 Result is returned with no network call.
        try { body.put("tier", tier); } catch (JSONException e) {
            return new Result(0, null, "สร้างคำขอไม่สำเร็จ");
        }
        return call("POST", "/account/auto-claim", body, true);
    }

    /** Products available for purchase. */
    public Result entProducts() {
        return call("GET", "/entitlements/products", null, true);
    }

    /** This account's entitlements. */
    public Result entitlements() {
        return call("GET", "/account/entitlements", null, true);
    }

    /** Purchases the given entitlement product. */
    public Result buyEntitlement(String product) {
        JSONObject body = new JSONObject();
        try { body.put("product", product); } catch (JSONException e) {
            return new Result(0, null, "สร้างคำขอไม่สำเร็จ");
        }
        return call("POST", "/account/entitlements/purchase", body, true);
    }

    /** Presence heartbeat for the given machine. */
    public Result keepalive(String machineId) {
        try {
            return call("POST", "/machines/keepalive",
                    new JSONObject().put("machine_id", machineId), true);
        } catch (Exception e) {
            return new Result(0, null, e.getMessage());
        }
    }

    /** Reserves the given machine. */
    public Result reserve(String machineId) {
        try {
            return call("POST", "/machines/reserve",
                    new JSONObject().put("machine_id", machineId), true);
        } catch (Exception e) {
            return new Result(0, null, e.getMessage());
        }
    }

    /** Pairs with the given machine using a PIN. */
    public Result pair(String machineId, String pin) {
        try {
            return call("POST", "/machines/pair",
                    new JSONObject().put("machine_id", machineId).put("pin", pin), true);
        } catch (Exception e) {
            return new Result(0, null, e.getMessage());
        }
    }

    /** Redeems an OAuth code + PKCE verifier via the native exchange
     *  endpoint. Goes through deviceCall, so the c1_browser cookie is
     *  replayed and captured. */
    public Result exchangeOAuthCode(String code, String codeVerifier) {
        try {
            JSONObject body = new JSONObject()
                    .put("code", code)
                    .put("code_verifier", codeVerifier);
            return deviceCall("/api/v1/auth/oauth/native/exchange", body);
        } catch (Exception e) {
            return new Result(0, null, "เข้าสู่ระบบไม่สำเร็จ ลองใหม่อีกครั้ง");
        }
    }

    /** VPN status for this account. */
    public Result vpnStatus() {
        return call("GET", "/network/vpn-status", null, true);
    }

    /** Registers this device's WireGuard public key with the backend. */
    public Result wgRegister(String publicKey, String deviceId, String deviceName) {
        JSONObject body = new JSONObject();
        try {
            body.put("public_key", publicKey)
                .put("device_id", deviceId)
                .put("device_name", deviceName);
        } catch (JSONException e) {
            return new Result(0, null, "สร้างคำขอไม่สำเร็จ");
        }
        return call("POST", "/network/wg-register", body, true);
    }

    // ---- transport -----------------------------------------------------

    private Result call(String method, String path, JSONObject body, boolean auth) {
        // Only authenticated calls are retried, and only once. If the replayed request also gets a
        // 401, that second result goes back to the caller unchanged.
        Result r = callOnce(method, path, body, auth);
        // Transparent token refresh: an expired access token (401) is renewed
        // once via the refresh token, then the request is replayed.
        if (auth && r.code == 401 && refreshAccess()) {
            return callOnce(method, path, body, auth);
        }
        return r;
    }

    /** Exchange the refresh token for a new access (+ refresh) token pair and
     *  persist it. Synchronized so concurrent 401s share ONE refresh. */
    private synchronized boolean refreshAccess() {
        String refresh = getRefresh();
        if (refresh == null) return false;
        try {
            JSONObject body = new JSONObject().put("refresh_token", refresh);
            // This uses callOnce rather than call, so a 401 from the refresh endpoint cannot
            // trigger another refresh.
            Result r = callOnce("POST", "/api/v1/auth/refresh", body, false);
            if (r.ok() && r.body != null) {
                JSONObject data = r.body.optJSONObject("data");
                String access = data == null ? null : data.optString("access_token", null);
                if (access != null && !access.isEmpty()) {
                    setToken(access);
                    String newRefresh = data.optString("refresh_token", null);
                    // If the server sends no new refresh token, the old one stays stored and is
                    // used again next time.
                    if (newRefresh != null && !newRefresh.isEmpty()) setRefresh(newRefresh);
                    return true;
                }
            }
            // Refresh token itself rejected (401/403) → clear stored tokens.
            if (r.code == 401 || r.code == 403) { setToken(null); setRefresh(null); }
            return false;
        } catch (Exception e) {
            return false; // transient — keep tokens
        }
    }

    private Result callOnce(String method, String path, JSONObject body, boolean auth) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(getBackend() + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            // Regular calls allow 8 s to connect and 12 s for each read.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            if (auth) {
                String token = getToken();
                if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(data);
                }
            }
            int code = conn.getResponseCode();
            // For non-2xx codes getErrorStream can be null. readAll then returns null, and the
            // body stays null while the code is kept.
            InputStream stream = code >= 200 && code < 300
                    ? conn.getInputStream() : conn.getErrorStream();
            String text = readAll(stream);
            JSONObject json = null;
            // Only a JSON object is parsed. An array, plain text or malformed JSON gives a null
            // body with the real status code.
            if (text != null && text.startsWith("{")) {
                try { json = new JSONObject(text); } catch (Exception ignore) { }
            }
            // error stays null even for non-2xx codes, so Result.message falls back to the
            // server's "detail".
            return new Result(code, json, null);
        } catch (Exception e) {
            // Map the exception type to a user-facing message.
            String name = e.getClass().getSimpleName();
            String msg;
            // Checks go in this order on the simple class name. SocketTimeoutException and
            // ConnectException hit the first branch. UnknownHostException contains none of those
            // substrings, so it reaches the second.
            if (name.contains("Connect") || name.contains("Timeout") || name.contains("Socket")) {
                msg = "ยังต่อเข้าระบบร้านไม่ได้\n\n• อยู่ในร้าน: ต่อ WiFi ของร้านก่อน\n• อยู่นอกร้าน: เปิด VPN ของร้านก่อน";
            } else if (name.contains("UnknownHost")) {
                msg = "หาเซิร์ฟเวอร์ของร้านไม่เจอ — ตรวจ WiFi / VPN แล้วลองใหม่";
            } else {
                msg = "ติดต่อระบบไม่ได้ (" + name + ")";
            }
            // Code 0 marks a failure before any HTTP status was read.
            return new Result(0, null, msg);
        } finally {
            // The connection is dropped after every call, whether it succeeds or fails.
            if (conn != null) conn.disconnect();
        }
    }

    /** POST without bearer auth that replays the stored c1_browser cookie
     *  and captures a new one from the response's Set-Cookie. */
    private Result deviceCall(String path, JSONObject body) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(getBackend() + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            // With redirects off, a 3xx comes back as the result code, and its Set-Cookie is still
            // captured below.
            conn.setInstanceFollowRedirects(false); // don't follow redirects

            // Replay the stored c1_browser cookie, if any.
            String storedCookie = prefs.getString(KEY_DEVICE_COOKIE, null);
            // An empty stored cookie is treated like no cookie, and no Cookie header is sent.
            if (storedCookie != null && !storedCookie.isEmpty()) {
                conn.setRequestProperty("Cookie", storedCookie);
            }

            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // Body must be non-null here. Both callers always pass one.
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) { os.write(data); }

            int code = conn.getResponseCode();

            // Capture c1_browser from Set-Cookie regardless of the status code,
            // keeping only the "name=value" part.
            List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
            // The key case in the header map depends on the HTTP implementation, so the lowercase
            // name is tried as a fallback.
            if (setCookies == null) setCookies = conn.getHeaderFields().get("set-cookie");
            if (setCookies != null) {
                for (String h : setCookies) {
                    // Every matching header overwrites the stored value, so the last c1_browser
                    // cookie wins. Attributes are cut at the first ';'. For example,
                    // "c1_browser=abc; Path=/; HttpOnly" is stored as "c1_browser=abc".
                    if (h != null && h.startsWith("c1_browser=")) {
                        int semi = h.indexOf(';');
                        prefs.edit().putString(KEY_DEVICE_COOKIE, semi > 0 ? h.substring(0, semi) : h).apply();
                    }
                }
            }

            InputStream stream = code >= 200 && code < 300
                    ? conn.getInputStream() : conn.getErrorStream();
            String text = readAll(stream);
            JSONObject json = null;
            if (text != null && text.startsWith("{")) {
                try { json = new JSONObject(text); } catch (Exception ignore) { }
            }
            return new Result(code, json, null);
        } catch (Exception e) {
            return new Result(0, null, "ติดต่อระบบไม่ได้ ลองใหม่อีกครั้ง");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Reads the whole stream as UTF-8 with line breaks dropped; null for a null stream. */
    private static String readAll(InputStream stream) {
        // readLine drops line breaks. If a read fails partway, the text read so far is returned.
        if (stream == null) return null;
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        } catch (Exception ignore) { }
        return sb.toString();
    }
}
