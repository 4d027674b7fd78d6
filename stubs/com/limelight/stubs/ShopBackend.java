/*
 * Serves JSON over a small HTTP/1.1 loop on loopback. Each accepted socket is handled on the
 * cached pool, one request per connection, and its "METHOD /path" is recorded for count() before
 * answer() routes it. The sign-in routes (password login, refresh, and the device-ticket and PKCE
 * code exchange) run without a bearer token and mint tokens through issueTokens. Every other route
 * needs an access token found in accessTokens and runs under the instance lock, so holds and
 * balances change one request at a time. Machines, tiers and products are fixed in the
 * constructor, and everything else lives only in memory. A body is parsed as JSON only when it
 * starts with "{", and any exception from a route becomes a 500 carrying its text.
 */
package com.limelight.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the shop's backend (control plane), which commands the shop's PCs. A plain HTTP/1.1
 * server on 127.0.0.1 answering every path the app calls, its state in memory and computed from
 * the requests. /machines/pair enters the PIN into the streaming-host stand-in.
 */
public final class ShopBackend implements AutoCloseable {

    public static final int RATE_PER_HOUR = 40;

    /** A shop PC and who holds it. */
    static final class Machine {
        final String id, name, tier, address, app;
        final int maxHeight;
        String heldBy;

        Machine(String id, String name, String tier, String address, String app, int maxHeight) {
            this.id = id; this.name = name; this.tier = tier; this.address = address;
            this.app = app; this.maxHeight = maxHeight;
        }
    }

    private static final class Account {
        final String password;
        int balance;
        final List<JSONObject> entitlements = new ArrayList<>();

        Account(String password, int balance) { this.password = password; this.balance = balance; }
    }

    private final SecureRandom random = new SecureRandom();
    private final ShopHost host;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final List<ServerSocket> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final List<Machine> machines = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> tiers = new LinkedHashMap<>();
    private final Map<String, Object[]> products = new LinkedHashMap<>();
    /** device ticket -> {c1_browser cookie, PKCE challenge} */
    private final Map<String, String[]> devices = new ConcurrentHashMap<>();
    /** OAuth code -> {device ticket, user} */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** the accounts whose WireGuard key wg-register accepted */
    private final Set<String> wgRegistered = ConcurrentHashMap.newKeySet();
    /** {user, endpoint} of each push subscription taken */
    public final List<String[]> pushSubscriptions = new CopyOnWriteArrayList<>();

    /** When set, /api/v1/auth/login answers 404 (a backend with only /account/login). */
    public volatile boolean loginApiMissing;
    /** When set, push subscriptions are refused with 503. */
    public volatile boolean pushFailing;
    /** When set, wg-register replies leave this field out. */
    public volatile String wgFieldMissing;

    public ShopBackend(ShopHost host) throws IOException {
        this.host = host;
        tiers.put("standard", new String[]{"Standard", "i5-12400F / RTX 3060"});
        tiers.put("pro", new String[]{"Pro", "i7-13700F / RTX 4070"});
        tiers.put("vip", new String[]{"VIP", "i9-14900K / RTX 4090"});
        machines.add(new Machine("PC-01", "PC-01", "standard", "127.0.0.1", "Desktop", 1080));
        machines.add(new Machine("PC-02", "PC-02", "pro", "127.0.0.1", "Desktop", 1440));
        products.put("day", new Object[]{"บัตรเหมาวัน", 99});
        products.put("week", new Object[]{"บัตรเหมาสัปดาห์", 499});
        listen(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
    }

    public String url() { return "http://127.0.0.1:" + listeners.get(0).getLocalPort(); }

    public void addAccount(String user, String password, int balance) {
        accounts.put(user, new Account(password, balance));
    }

    public int balance(String user) { return accounts.get(user).balance; }

    /** Every access token issued so far stops working (refresh tokens still do). */
    public void expireAccessTokens() { accessTokens.clear(); }

    /** Every refresh token issued so far stops working. */
    public void revokeRefreshTokens() { refreshTokens.clear(); }

    /** A fresh token pair for user, as a login would give: {access, refresh}. */
    public String[] issueTokens(String user) {
        String claims = "{\"sub\":" + JSONObject.quote(user) + ",\"jti\":\"" + hex(8) + "\"}";
        String access = "eyJhbGciOiJub25lIn0." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".stand-in";
        String refresh = "r-" + hex(16);
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        return new String[]{access, refresh};
    }

    /** Plays the browser's social login for a registered device: the code the site returns. */
    public String issueOAuthCode(String deviceTicket, String user) {
        if (!devices.containsKey(deviceTicket)) throw new IllegalArgumentException("unknown device " + deviceTicket);
        String code = hex(16);
        codes.put(code, new String[]{deviceTicket, user});
        return code;
    }

    /** How many requests were made as "METHOD /path". */
    public int count(String request) {
        int n = 0;
        for (String r : requests) if (r.equals(request)) n++;
        return n;
    }

    public String machineHolder(String id) { return machine(id).heldBy; }

    /** Another customer takes the machine. */
    public void hold(String id, String user) { machine(id).heldBy = user; }

    /**
     * Also answers over TLS on 127.0.0.1:port with a certificate made for dnsName, as a host that
     * the app names directly; the returned context trusts that certificate.
     */
    public SSLContext serveTls(int port, String dnsName) throws Exception {
        SelfSigned identity = new SelfSigned(dnsName, dnsName);
        listen(identity.serverContext().getServerSocketFactory().createServerSocket(port, 50,
                InetAddress.getLoopbackAddress()));
        return identity.clientContext();
    }

    @Override public void close() {
        for (ServerSocket l : listeners) {
            try { l.close(); } catch (IOException ignored) { }
        }
        pool.shutdownNow();
    }

    private void listen(ServerSocket listener) {
        listeners.add(listener);
        pool.execute(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket s = listener.accept();
                    pool.execute(() -> handle(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /** One HTTP/1.1 request a connection, answered and closed. */
    private static final class Exchange {
        final Map<String, String> headers = new ConcurrentHashMap<>();
        final List<String> responseHeaders = new ArrayList<>();
        String method, path;
        OutputStream out;

        String header(String name) { return headers.get(name.toLowerCase(java.util.Locale.ROOT)); }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            Exchange ex = new Exchange();
            String[] line = readLine(in).split(" ");
            ex.method = line[0];
            ex.path = line[1].split("\\?")[0];
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                int colon = h.indexOf(':');
                if (colon > 0) ex.headers.put(h.substring(0, colon).trim().toLowerCase(java.util.Locale.ROOT), h.substring(colon + 1).trim());
            }
            String length = ex.header("Content-Length");
            byte[] raw = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
            String text = new String(raw, StandardCharsets.UTF_8);
            ex.out = s.getOutputStream();
            String route = ex.method + " " + ex.path;
            requests.add(route);
            try {
                answer(ex, route, text.startsWith("{") ? new JSONObject(text) : new JSONObject());
            } catch (Exception e) {
                error(ex, 500, String.valueOf(e));
            }
        } catch (Exception ignored) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("closed");
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8.name());
    }

    private void answer(Exchange ex, String route, JSONObject in) throws Exception {
        switch (route) {
            case "GET /health":
                send(ex, 200, new JSONObject().put("ok", true));
                return;
            case "POST /account/register": {
                String u = in.optString("username"), p = in.optString("password");
                if (u.isEmpty() || p.isEmpty()) { error(ex, 400, "ข้อมูลไม่ครบ"); return; }
                if (accounts.putIfAbsent(u, new Account(p, 0)) != null) { error(ex, 409, "ไอดีนี้มีคนใช้แล้ว"); return; }
                send(ex, 200, new JSONObject().put("ok", true));
                return;
            }
            case "POST /api/v1/auth/login": {
                if (loginApiMissing) { error(ex, 404, "Not Found"); return; }
                String u = in.optString("phone");
                if (!passwordOk(u, in.optString("password"))) { error(ex, 401, "เบอร์หรือรหัสผ่านไม่ถูกต้อง"); return; }
                send(ex, 200, signedIn(u));
                return;
            }
            case "POST /account/login": {
                String u = in.optString("username");
                if (!passwordOk(u, in.optString("password"))) { error(ex, 401, "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง"); return; }
                send(ex, 200, new JSONObject().put("session_token", issueTokens(u)[0]));
                return;
            }
            case "POST /api/v1/auth/refresh": {
                String user = refreshTokens.remove(in.optString("refresh_token"));
                if (user == null) { error(ex, 401, "refresh token ใช้ไม่ได้"); return; }
                String[] t = issueTokens(user);
                send(ex, 200, new JSONObject().put("data",
                        new JSONObject().put("access_token", t[0]).put("refresh_token", t[1])));
                return;
            }
            case "POST /api/v1/browser-fingerprint": {
                String cookie = cookie(ex);
                boolean known = false;
                for (String[] d : devices.values()) known |= d[0].equals(cookie);
                if (!known) cookie = hex(16);
                String ticket = hex(16);
                devices.put(ticket, new String[]{cookie, in.optString("app_oauth_nonce", "")});
                ex.responseHeaders.add("Set-Cookie: c1_browser=" + cookie + "; Path=/; HttpOnly");
                send(ex, 200, new JSONObject().put("data", new JSONObject().put("device_ticket", ticket)));
                return;
            }
            case "POST /api/v1/auth/oauth/native/exchange": {
                String[] code = codes.remove(in.optString("code"));
                String[] device = code == null ? null : devices.get(code[0]);
                String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest
                        .getInstance("SHA-256").digest(in.optString("code_verifier").getBytes(StandardCharsets.US_ASCII)));
                if (device == null || !device[0].equals(cookie(ex)) || !device[1].equals(challenge)) {
                    error(ex, 401, "รหัสเข้าสู่ระบบใช้ไม่ได้");
                    return;
                }
                send(ex, 200, signedIn(code[1]));
                return;
            }
            default:
                break;
        }
        String user = accessTokens.get(bearer(ex));
        if (user == null) { error(ex, 401, "เซสชันหมดอายุ"); return; }
        Account account = accounts.computeIfAbsent(user, u -> new Account("", 0));
        synchronized (this) {
            answerSignedIn(ex, route, in, user, account);
        }
    }

    private void answerSignedIn(Exchange ex, String route, JSONObject in, String user, Account account)
            throws Exception {
        Machine held = null;
        for (Machine m : machines) if (user.equals(m.heldBy)) held = m;
        switch (route) {
            case "GET /account/me": {
                JSONObject me = new JSONObject().put("balance", account.balance)
                        .put("rate_per_hour", RATE_PER_HOUR).put("minutes_left", account.balance * 60 / RATE_PER_HOUR);
                if (held != null) me.put("machine", machineJson(held));
                send(ex, 200, me);
                return;
            }
            case "GET /machines/tiers": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String[]> t : tiers.entrySet()) {
                    list.put(new JSONObject().put("id", t.getKey()).put("name", t.getValue()[0])
                            .put("cpu", t.getValue()[1]).put("free", free(t.getKey()).size()));
                }
                send(ex, 200, new JSONObject().put("tiers", list));
                return;
            }
            case "POST /account/auto-claim": {
                List<Machine> free = free(in.optString("tier"));
                if (held != null) { error(ex, 409, "มีเครื่องอยู่แล้ว"); return; }
                if (free.isEmpty()) { error(ex, 409, "เครื่องในกลุ่มนี้เต็ม"); return; }
                free.get(0).heldBy = user;
                send(ex, 200, new JSONObject().put("machine", machineJson(free.get(0))));
                return;
            }
            case "POST /account/release":
                if (held != null) held.heldBy = null;
                send(ex, 200, new JSONObject().put("ok", true));
                return;
            case "POST /machines/reserve": {
                Machine m = machine(in.optString("machine_id"));
                if (m == null) { error(ex, 404, "ไม่พบเครื่อง"); return; }
                if (m.heldBy != null && !m.heldBy.equals(user)) { error(ex, 409, "เครื่องนี้มีคนจองแล้ว"); return; }
                m.heldBy = user;
                send(ex, 200, new JSONObject().put("ok", true).put("machine_id", m.id).put("max_height", m.maxHeight));
                return;
            }
            case "POST /machines/pair": {
                Machine m = machine(in.optString("machine_id"));
                if (m == null || !user.equals(m.heldBy)) { error(ex, 403, "ยังไม่ได้จองเครื่องนี้"); return; }
                if (host == null) { error(ex, 503, "เครื่องไม่ตอบ"); return; }
                host.enterPin(in.optString("pin"));
                send(ex, 200, new JSONObject().put("ok", true));
                return;
            }
            case "POST /machines/keepalive":
                send(ex, 200, new JSONObject().put("ok", machine(in.optString("machine_id")) != null));
                return;
            case "GET /network/vpn-status":
                send(ex, 200, new JSONObject().put("registered", wgRegistered.contains(user)));
                return;
            case "POST /network/wg-register": {
                String key = in.optString("public_key");
                if (!key.matches("[A-Za-z0-9+/]{43}=")) { error(ex, 400, "กุญแจไม่ถูกต้อง"); return; }
                wgRegistered.add(user);
                byte[] server = new byte[32];
                random.nextBytes(server);
                JSONObject wg = new JSONObject().put("address", "10.8.0." + (2 + Math.abs(key.hashCode() % 250)) + "/32")
                        .put("server_public_key", Base64.getEncoder().encodeToString(server))
                        .put("endpoint", "127.0.0.1:51820").put("allowed_ips", "10.8.0.0/24")
                        .put("mtu", 1420).put("keepalive", 25);
                if (wgFieldMissing != null) wg.remove(wgFieldMissing);
                send(ex, 200, wg);
                return;
            }
            case "GET /entitlements/products": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Object[]> p : products.entrySet()) {
                    list.put(new JSONObject().put("id", p.getKey()).put("name", p.getValue()[0]).put("price", p.getValue()[1]));
                }
                send(ex, 200, new JSONObject().put("products", list));
                return;
            }
            case "GET /account/entitlements":
                send(ex, 200, new JSONObject().put("entitlements", new JSONArray(account.entitlements)));
                return;
            case "POST /account/entitlements/purchase": {
                Object[] p = products.get(in.optString("product"));
                if (p == null) { error(ex, 404, "ไม่พบสินค้า"); return; }
                if (account.balance < (int) p[1]) { error(ex, 402, "เครดิตไม่พอ"); return; }
                account.balance -= (int) p[1];
                account.entitlements.add(new JSONObject().put("product", in.optString("product"))
                        .put("detail", p[0]).put("in_use", false).put("usable_now", true));
                send(ex, 200, new JSONObject().put("ok", true).put("balance", account.balance));
                return;
            }
            case "POST /api/v1/me/push/subscriptions":
                if (pushFailing) { error(ex, 503, "ลงทะเบียนไม่ได้ชั่วคราว"); return; }
                pushSubscriptions.add(new String[]{user, in.optString("endpoint")});
                send(ex, 201, new JSONObject().put("ok", true));
                return;
            default:
                error(ex, 404, "Not Found");
        }
    }

    /** A sign-in reply: a fresh token pair and the user. */
    private JSONObject signedIn(String user) throws Exception {
        String[] t = issueTokens(user);
        return new JSONObject().put("data", new JSONObject()
                .put("tokens", new JSONObject().put("access_token", t[0]).put("refresh_token", t[1]))
                .put("user", new JSONObject().put("name", user).put("phone", user)));
    }

    private boolean passwordOk(String user, String password) {
        Account a = accounts.get(user);
        return a != null && a.password.equals(password);
    }

    private Machine machine(String id) {
        for (Machine m : machines) if (m.id.equals(id)) return m;
        return null;
    }

    private List<Machine> free(String tier) {
        List<Machine> out = new ArrayList<>();
        for (Machine m : machines) if (m.tier.equals(tier) && m.heldBy == null) out.add(m);
        return out;
    }

    private JSONObject machineJson(Machine m) throws Exception {
        return new JSONObject().put("id", m.id).put("name", m.name).put("address", m.address)
                .put("app", m.app).put("online", host != null);
    }

    private static String bearer(Exchange ex) {
        String h = ex.header("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7) : "";
    }

    private static String cookie(Exchange ex) {
        String h = ex.header("Cookie");
        return h != null && h.startsWith("c1_browser=") ? h.substring(11) : "";
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return com.limelight.nvstream.http.PairingManager.hex(b);
    }

    private static void error(Exchange ex, int code, String detail) throws Exception {
        send(ex, code, new JSONObject().put("detail", detail));
    }

    private static void send(Exchange ex, int code, JSONObject json) throws IOException {
        byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " " + (code < 300 ? "OK" : "Error") + "\r\n");
        for (String h : ex.responseHeaders) head.append(h).append("\r\n");
        head.append("Content-Type: application/json\r\nContent-Length: ").append(out.length)
            .append("\r\nConnection: close\r\n\r\n");
        ex.out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        ex.out.write(out);
        ex.out.flush();
    }
}
