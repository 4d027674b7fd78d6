/*
 * Talks to one host at one address. request builds the URL, opens plain HTTP on the address port
 * or HTTPS on httpsPort, and turns any reply whose status_code is not 200 into
 * HostHttpResponseException. HTTPS goes through tls, which presents the client identity and
 * accepts only the pinned host certificate, so every HTTPS call needs serverCert set first.
 * Serverinfo, pair state and the app list are read from the XML with the pull-parser helpers at
 * the bottom. PairingManager reuses request and sets serverCert before the last pairing step.
 */
package com.limelight.nvstream.http;

import com.limelight.binding.crypto.AndroidCryptoProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** Client of a streaming host's HTTP(S) interface (see the host protocol notes). */
public class NvHTTP {

    private final ComputerDetails.AddressTuple address;
    private final int httpsPort;
    private final String uniqueId;
    /** The pinned host certificate; HTTPS is refused while it is null. */
    X509Certificate serverCert;
    final AndroidCryptoProvider crypto;

    public NvHTTP(ComputerDetails.AddressTuple address, int httpsPort, String uniqueId,
                  X509Certificate serverCert, AndroidCryptoProvider crypto) throws IOException {
        // Failing here lets callers treat a host with no address the same as one that does not
        // answer.
        if (address == null) throw new IOException("No address for this computer");
        this.address = address;
        this.httpsPort = httpsPort;
        this.uniqueId = uniqueId;
        this.serverCert = serverCert;
        this.crypto = crypto;
    }

    /** serverinfo, over HTTPS once a host certificate is pinned (so PairStatus counts), else HTTP. */
    public String getServerInfo(boolean likelyOnline) throws IOException, XmlPullParserException {
        // The timeout applies to both connect and read: 5000 ms when the host is expected to
        // answer, 2000 ms for a quick probe.
        return request(serverCert != null, "serverinfo", "", likelyOnline ? 5000 : 2000);
    }

    public PairingManager.PairState getPairState() throws IOException, XmlPullParserException {
        // Without a pinned certificate the answer is NOT_PAIRED, and no request is made.
        if (serverCert == null) return PairingManager.PairState.NOT_PAIRED;
        return "1".equals(getXmlString(getServerInfo(true), "PairStatus"))
                ? PairingManager.PairState.PAIRED : PairingManager.PairState.NOT_PAIRED;
    }

    public PairingManager getPairingManager() {
        return new PairingManager(this);
    }

    public LinkedList<NvApp> getAppList() throws IOException, XmlPullParserException {
        // Always uses HTTPS, so this throws IOException until a host certificate is pinned.
        String xml = request(true, "applist", "", 5000);
        LinkedList<NvApp> apps = new LinkedList<>();
        XmlPullParser p = parser(xml);
        String title = null, tag = null;
        // Walks the parser events while tracking the current tag name, and clears it at each end
        // tag so whitespace between elements is not read as a value. An AppTitle text is held
        // until the next ID text, which completes the app:
        // <App><AppTitle>Game</AppTitle><ID>7</ID></App> adds ("Game", 7). An ID with no title
        // before it is skipped.
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG) tag = p.getName();
            else if (e == XmlPullParser.END_TAG) tag = null;
            else if (e == XmlPullParser.TEXT && "AppTitle".equals(tag)) title = p.getText().trim();
            else if (e == XmlPullParser.TEXT && "ID".equals(tag) && title != null) {
                apps.add(new NvApp(title, Integer.parseInt(p.getText().trim())));
                // Reset here so each title pairs with only one ID.
                title = null;
            }
        }
        return apps;
    }

    /** One request; the reply's status_code is checked and the XML returned. */
    String request(boolean https, String command, String args, int timeoutMs)
            throws IOException, XmlPullParserException {
        // Plain requests use the port stored with the address; HTTPS uses the separate httpsPort.
        String base = https ? "https://" + address.address + ":" + httpsPort
                            : "http://" + address.address + ":" + address.port;
        // args is appended verbatim and must start with &, and every request gets a fresh random
        // uuid. For example, command serverinfo with empty args gives
        // /serverinfo?uniqueid=<id>&uuid=<random>.
        URL url = new URL(base + "/" + command + "?uniqueid=" + uniqueId
                + "&uuid=" + UUID.randomUUID() + args);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (https) {
            // Refused before connecting, so nothing is sent over HTTPS without a pinned
            // certificate.
            if (serverCert == null) throw new IOException("Certificate verification failed: no pinned host certificate");
            HttpsURLConnection s = (HttpsURLConnection) conn;
            // A new SSLContext is built for each request from the current serverCert.
            s.setSSLSocketFactory(tls().getSocketFactory());
            s.setHostnameVerifier((host, session) -> true);   // the pinned certificate is what counts
        }
        conn.setConnectTimeout(timeoutMs);
        // A pairing step waits for the PIN to be entered on the host.
        conn.setReadTimeout(command.equals("pair") ? 60000 : timeoutMs);
        try {
            int code = conn.getResponseCode();
            // Error bodies are read as well, so a status_code inside them is still reported.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String xml = in == null ? "" : readAll(in);
            // The root attribute status_code decides success, not the HTTP code. HTTP 200 with
            // status_code="401" throws with error 401, while an empty body or a root without
            // status_code throws with the HTTP code and message.
            String status = xml.isEmpty() ? null : rootAttribute(xml, "status_code");
            if (status == null) throw new HostHttpResponseException(code, conn.getResponseMessage());
            if (!"200".equals(status)) {
                // A non-numeric status_code makes parseInt throw NumberFormatException instead.
                throw new HostHttpResponseException(Integer.parseInt(status),
                        rootAttribute(xml, "status_message"));
            }
            return xml;
        } finally {
            // Runs on every path, including the throws above.
            conn.disconnect();
        }
    }

    /** TLS that presents the client certificate and trusts exactly the pinned host certificate. */
    private SSLContext tls() throws IOException {
        // The certificate is captured now, so a later change to serverCert does not affect this
        // context.
        final X509Certificate pinned = serverCert;
        X509TrustManager trust = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                // This context only acts as a client, so any client-trust check is refused.
                throw new CertificateException("Not a server");
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                // Only the leaf certificate is compared with the pinned one; the rest of the chain
                // is ignored.
                if (chain == null || chain.length == 0 || !chain[0].equals(pinned)) {
                    throw new CertificateException("Certificate verification failed");
                }
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        X509ExtendedKeyManager keys = new X509ExtendedKeyManager() {
            @Override public String[] getClientAliases(String t, Principal[] i) { return new String[]{"client"}; }
            @Override public String chooseClientAlias(String[] t, Principal[] i, Socket s) {
                // The single client alias is offered only when the server accepts RSA key types;
                // otherwise no certificate is sent.
                return Arrays.asList(t).contains("RSA") ? "client" : null;
            }
            @Override public String chooseEngineClientAlias(String[] t, Principal[] i, SSLEngine e) {
                return chooseClientAlias(t, i, null);
            }
            @Override public String[] getServerAliases(String t, Principal[] i) { return null; }
            @Override public String chooseServerAlias(String t, Principal[] i, Socket s) { return null; }
            // The alias is ignored here because "client" is the only one handed out.
            @Override public X509Certificate[] getCertificateChain(String a) {
                return new X509Certificate[]{crypto.getClientCertificate()};
            }
            @Override public PrivateKey getPrivateKey(String a) { return crypto.getClientPrivateKey(); }
        };
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(new KeyManager[]{keys}, new TrustManager[]{trust}, new SecureRandom());
            return ctx;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop. The bytes are decoded
            // as UTF-8 only after all are collected, so a character split across two reads stays
            // whole.
            for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static XmlPullParser parser(String xml) throws XmlPullParserException {
        XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
        p.setInput(new StringReader(xml));
        return p;
    }

    private static String rootAttribute(String xml, String name) throws XmlPullParserException, IOException {
        // Skips the prolog and any text up to the first start tag. Returns null when the document
        // has no start tag or the root lacks the attribute.
        XmlPullParser p = parser(xml);
        while (p.getEventType() != XmlPullParser.START_TAG && p.getEventType() != XmlPullParser.END_DOCUMENT) p.next();
        return p.getEventType() == XmlPullParser.START_TAG ? p.getAttributeValue(null, name) : null;
    }

    /** The text of the first element called tag, or null when there is none. */
    public static String getXmlString(String xml, String tag) throws XmlPullParserException, IOException {
        XmlPullParser p = parser(xml);
        // Only the first matching element counts, at any depth.
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG && tag.equals(p.getName())) {
                // nextText returns "" for an empty element and throws if the element contains
                // child elements.
                String text = p.nextText();
                return text == null ? null : text.trim();
            }
        }
        return null;
    }
}
