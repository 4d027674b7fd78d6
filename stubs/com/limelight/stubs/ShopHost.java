/*
 * Runs the host side of the PIN pairing exchange over HTTP and HTTPS on loopback, answering
 * serverinfo, applist and pair as XML roots with status_code and status_message. Both servers go
 * through handle, which on HTTPS first requires a client certificate already in the paired set. A
 * getservercert step blocks in pair for up to 30 seconds until enterPin supplies a PIN, consumes
 * that PIN, and derives the AES key from SHA-256 of salt and PIN. The later steps then use that
 * per-uniqueid Session in order: clientchallenge, serverchallengeresp, then clientpairingsecret.
 * Only the last step, when both the hash and the signature check, adds the certificate to paired.
 * pair and enterPin share the instance lock, which is what lets wait and notifyAll hand the PIN
 * over.
 */
package com.limelight.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLParameters;

import static com.limelight.binding.crypto.AndroidCryptoProvider.pem;
import static com.limelight.nvstream.http.PairingManager.hex;
import static com.limelight.nvstream.http.PairingManager.sha256;
import static com.limelight.nvstream.http.PairingManager.unhex;

/**
 * STAND-IN for the streaming host on a shop PC. On 127.0.0.1 it answers serverinfo and applist
 * and the five PIN pairing steps of the host protocol (HTTP 47989, HTTPS 47984), pairing a client
 * only with the PIN last entered (by the control-plane stand-in). Over HTTPS a client certificate
 * it has not paired gets 401.
 */
public final class ShopHost implements AutoCloseable {

    public static final int HTTP_PORT = 47989, HTTPS_PORT = 47984;
    private static final String[] APPS = {"Desktop", "Steam Big Picture", "Valorant"};

    private final String uuid = UUID.randomUUID().toString();
    private final SecureRandom random = new SecureRandom();
    /**
     * Paired certificates are kept only in memory and are gone once the object is dropped, unlike
     * Sunshine, which saves its paired clients to its state file and keeps them across restarts.
     */
    private final Set<X509Certificate> paired = ConcurrentHashMap.newKeySet();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final HttpServer http;
    private HttpsServer https;
    private volatile SelfSigned identity;
    private String pin;
    private String lockedPin;

    /** One client's pairing in progress. */
    private static final class Session {
        X509Certificate clientCert;
        SecretKeySpec key;
        byte[] secret, challenge, clientHash;
    }

    public ShopHost() throws Exception {
        identity = new SelfSigned("Sunshine Stand-in", null);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", ex -> handle(ex, false));
        http.start();
        listenTls();
    }

    /** The control plane enters a PIN, as staff would on the PC. */
    public synchronized void enterPin(String pin) {
        this.pin = lockedPin != null ? lockedPin : pin;
        notifyAll();
    }

    /** From now on the host holds this PIN, whatever is entered (another PIN than the client's). */
    public synchronized void lockPin(String pin) { lockedPin = pin; }

    /** The host forgets every paired client. */
    public void forgetClients() { paired.clear(); }

    /** The host makes itself a new certificate (its TLS listener presents it from now on). */
    public void newCertificate() throws Exception {
        identity = new SelfSigned("Sunshine Stand-in", null);
        https.stop(0);
        listenTls();
    }

    /** HTTPS with the host's current certificate, asking each client for its certificate. */
    private void listenTls() throws Exception {
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(identity.serverContext()) {
            @Override public void configure(HttpsParameters params) {
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                p.setWantClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", ex -> handle(ex, true));
        https.start();
    }

    @Override public void close() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange ex, boolean secure) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        X509Certificate client = null;
        if (secure) {
            try {
                client = (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
            } catch (Exception ignored) { }
            if (client == null || !paired.contains(client)) {
                reply(ex, 401, "The client is not authorized", "");
                return;
            }
        }
        try {
            String path = ex.getRequestURI().getPath();
            if (q.get("uniqueid") == null || q.get("uuid") == null) {
                reply(ex, 400, "Missing uniqueid or uuid", "");
            } else if (path.equals("/serverinfo")) {
                reply(ex, 200, "OK", "<hostname>shop-pc</hostname><uniqueid>" + uuid + "</uniqueid>"
                        + "<HttpsPort>" + HTTPS_PORT + "</HttpsPort><ExternalPort>" + HTTP_PORT + "</ExternalPort>"
                        + "<PairStatus>" + (secure ? 1 : 0) + "</PairStatus>"
                        + "<currentgame>0</currentgame><state>SUNSHINE_SERVER_FREE</state>");
            } else if (path.equals("/applist") && secure) {
                StringBuilder apps = new StringBuilder();
                for (int i = 0; i < APPS.length; i++) {
                    apps.append("<App><AppTitle>").append(APPS[i]).append("</AppTitle><ID>")
                        .append(i + 1).append("</ID></App>");
                }
                reply(ex, 200, "OK", apps.toString());
            } else if (path.equals("/pair")) {
                String answer = pair(q, client);
                reply(ex, 200, "OK", answer == null ? "<paired>0</paired>" : "<paired>1</paired>" + answer);
            } else {
                reply(ex, 404, "Not found", "");
            }
        } catch (Exception e) {
            reply(ex, 400, String.valueOf(e), "");
        }
    }

    /** One pairing step: the elements to answer beside paired=1, or null for paired=0. */
    private synchronized String pair(Map<String, String> q, X509Certificate httpsClient) throws Exception {
        String id = q.get("uniqueid");
        if ("getservercert".equals(q.get("phrase"))) {
            Session s = new Session();
            s.clientCert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(unhex(q.get("clientcert"))));
            long until = System.currentTimeMillis() + 30000;
            while (pin == null && System.currentTimeMillis() < until) wait(200);
            if (pin == null) return null;
            byte[] hash = sha256(unhex(q.get("salt")), pin.getBytes(StandardCharsets.US_ASCII));
            pin = null;
            s.key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
            sessions.put(id, s);
            return "<plaincert>" + hex(pem(identity.cert).getBytes(StandardCharsets.US_ASCII)) + "</plaincert>";
        }
        if ("pairchallenge".equals(q.get("phrase"))) return httpsClient != null ? "" : null;
        Session s = sessions.get(id);
        if (s == null) return null;
        if (q.containsKey("clientchallenge")) {
            byte[] c = aes(s.key, Cipher.DECRYPT_MODE, unhex(q.get("clientchallenge")));
            s.secret = bytes(16);
            s.challenge = bytes(16);
            byte[] h = sha256(c, identity.cert.getSignature(), s.secret);
            return "<challengeresponse>" + hex(aes(s.key, Cipher.ENCRYPT_MODE, concat(h, s.challenge)))
                    + "</challengeresponse>";
        }
        if (q.containsKey("serverchallengeresp")) {
            s.clientHash = aes(s.key, Cipher.DECRYPT_MODE, unhex(q.get("serverchallengeresp")));
            Signature sign = Signature.getInstance("SHA256withRSA");
            sign.initSign(identity.key);
            sign.update(s.secret);
            return "<pairingsecret>" + hex(concat(s.secret, sign.sign())) + "</pairingsecret>";
        }
        if (q.containsKey("clientpairingsecret")) {
            sessions.remove(id);
            byte[] all = unhex(q.get("clientpairingsecret"));
            byte[] cs = Arrays.copyOf(all, 16);
            Signature verify = Signature.getInstance("SHA256withRSA");
            verify.initVerify(s.clientCert.getPublicKey());
            verify.update(cs);
            boolean ok = s.clientHash != null
                    && MessageDigest.isEqual(s.clientHash, sha256(s.challenge, s.clientCert.getSignature(), cs))
                    && verify.verify(Arrays.copyOfRange(all, 16, all.length));
            if (ok) paired.add(s.clientCert);
            return ok ? "" : null;
        }
        return null;
    }

    private static void reply(HttpExchange ex, int code, String message, String body) throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><root status_code=\"" + code
                + "\" status_message=\"" + message + "\">" + body + "</root>").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, xml.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(xml); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return q;
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] aes(SecretKeySpec key, int mode, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(mode, key);
        return c.doFinal(data);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
