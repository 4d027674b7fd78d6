/*
 * Runs the PIN handshake through NvHTTP.request with command pair. Both sides derive an AES key
 * from a salt and the PIN, swap certificates, prove knowledge of the key with encrypted
 * challenges, and exchange signed secrets. The handshake finishes with an HTTPS request that needs
 * the host certificate pinned. Each step returns null when the host's paired value is not 1, and
 * pair turns that into FAILED; a hash mismatch in step 3 becomes PIN_WRONG.
 */
package com.limelight.nvstream.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParserException;

/** PIN pairing with a streaming host (the five steps of the host protocol). */
public class PairingManager {

    public enum PairState { NOT_PAIRED, PAIRED, PIN_WRONG, FAILED }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final NvHTTP http;
    /**
     * Set only when pair returns PAIRED, and null before that.
     */
    private X509Certificate serverCert;

    PairingManager(NvHTTP http) {
        this.http = http;
    }

    /** A random four-digit PIN. */
    public static String generatePinString() {
        // nextInt(10000) gives a value from 0 to 9999, and %04d pads it, so 42 becomes "0042".
        return String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
    }

    /** The host certificate that the last successful pairing pinned. */
    public X509Certificate getPairedCert() {
        return serverCert;
    }

    /** Pairs with the PIN the host was given. serverInfo is the host's serverinfo reply, read before pairing. */
    public PairState pair(String serverInfo, String pin) throws IOException, XmlPullParserException {
        try {
            X509Certificate clientCert = http.crypto.getClientCertificate();
            byte[] salt = random(16);
            byte[] hash = sha256(salt, pin.getBytes(StandardCharsets.US_ASCII));
            // The AES-128 key is the first 16 bytes of SHA-256(salt || PIN), so a different PIN
            // gives a different key.
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");

            // 1. exchange certificates
            String reply = step(false, "&phrase=getservercert&salt=" + hex(salt) + "&clientcert="
                    + hex(http.crypto.getPemEncodedClientCertificate().getBytes(StandardCharsets.US_ASCII)));
            // paired=0 at any step ends pairing as FAILED, while HTTP and status errors propagate
            // as exceptions.
            if (reply == null) return PairState.FAILED;
            // plaincert is the hex of the host certificate's bytes, and CertificateFactory parses
            // it as PEM or DER.
            X509Certificate hostCert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(unhex(NvHTTP.getXmlString(reply, "plaincert"))));

            // 2. our challenge
            byte[] challenge = random(16);
            // AES without padding needs whole 16-byte blocks, and the 16-byte challenge is exactly
            // one block.
            reply = step(false, "&clientchallenge=" + hex(aes(key, Cipher.ENCRYPT_MODE, challenge)));
            if (reply == null) return PairState.FAILED;
            byte[] response = aes(key, Cipher.DECRYPT_MODE, unhex(NvHTTP.getXmlString(reply, "challengeresponse")));
            // The decrypted reply is split into bytes 0..31, the host's hash, and bytes 32..47,
            // the host's challenge. A reply whose length is not a multiple of 16 fails to decrypt
            // and surfaces as IOException.
            byte[] hostHash = Arrays.copyOfRange(response, 0, 32);
            byte[] hostChallenge = Arrays.copyOfRange(response, 32, 48);

            // 3. answer the host's challenge
            byte[] clientSecret = random(16);
            // The 32-byte SHA-256 of the host challenge, the client certificate signature and the
            // client secret fills exactly two AES blocks.
            reply = step(false, "&serverchallengeresp=" + hex(aes(key, Cipher.ENCRYPT_MODE,
                    sha256(hostChallenge, clientCert.getSignature(), clientSecret))));
            if (reply == null) return PairState.FAILED;
            byte[] pairingSecret = unhex(NvHTTP.getXmlString(reply, "pairingsecret"));
            // The first 16 bytes are the host's secret; the rest is its signature over that
            // secret, made with the host certificate's key.
            byte[] hostSecret = Arrays.copyOfRange(pairingSecret, 0, 16);
            Signature verify = Signature.getInstance("SHA256withRSA");
            verify.initVerify(hostCert.getPublicKey());
            verify.update(hostSecret);
            // The signature is checked before the PIN hash, so a reply not signed by the host
            // certificate's key reports FAILED rather than PIN_WRONG.
            if (!verify.verify(Arrays.copyOfRange(pairingSecret, 16, pairingSecret.length))) return PairState.FAILED;
            // The host's hash must equal SHA-256 of our challenge, the host certificate signature
            // and the host secret. It matches only when the host recovered our challenge with the
            // same key, so a mismatch is reported as a wrong PIN.
            if (!MessageDigest.isEqual(hostHash, sha256(challenge, hostCert.getSignature(), hostSecret))) {
                return PairState.PIN_WRONG;
            }

            // 4. our secret, signed
            Signature sign = Signature.getInstance("SHA256withRSA");
            sign.initSign(http.crypto.getClientPrivateKey());
            sign.update(clientSecret);
            // Sends the client secret followed by its SHA256withRSA signature under the client
            // key.
            if (step(false, "&clientpairingsecret=" + hex(concat(clientSecret, sign.sign()))) == null) {
                return PairState.FAILED;
            }

            // 5. prove it over HTTPS with the host certificate pinned
            http.serverCert = hostCert;
            // The host certificate was pinned on the shared NvHTTP just above, because request
            // refuses HTTPS without it and tls trusts only that certificate.
            if (step(true, "&phrase=pairchallenge") == null) return PairState.FAILED;
            serverCert = hostCert;
            return PairState.PAIRED;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** One pairing request; null when the host answers paired=0. */
    private String step(boolean https, String args) throws IOException, XmlPullParserException {
        // Every step uses command pair, so request gives it the 60000 ms read timeout; the 5000 ms
        // here is only the connect timeout.
        String reply = http.request(https, "pair", "&devicename=c1&updateState=1" + args, 5000);
        return "1".equals(NvHTTP.getXmlString(reply, "paired")) ? reply : null;
    }

    private static byte[] aes(SecretKeySpec key, int mode, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(mode, key);
        // The input must be a multiple of 16 bytes, or doFinal throws.
        return c.doFinal(data);
    }

    /**
     * Hashes the parts in the given order as one concatenated input, so changing the order changes
     * the result.
     */
    public static byte[] sha256(byte[]... parts) throws GeneralSecurityException {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        for (byte[] p : parts) d.update(p);
        return d.digest();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // %02x on a byte prints its unsigned value as two lowercase digits: 10 gives "0a" and -1
        // gives "ff".
        for (byte x : b) sb.append(String.format(Locale.US, "%02x", x));
        return sb.toString();
    }

    public static byte[] unhex(String s) {
        byte[] out = new byte[s.length() / 2];
        // Reads two digits per byte, so "0aff" gives {10, -1}. An odd trailing digit is dropped,
        // and a non-hex pair throws NumberFormatException.
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
