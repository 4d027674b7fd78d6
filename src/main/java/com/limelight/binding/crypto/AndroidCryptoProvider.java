/*
 * Creates, stores and reloads the client's RSA identity. The first get call either generates a
 * 2048-bit key pair and a self-signed certificate and writes them into the given directory, or
 * finds them already there. Both paths then read the files back and cache the result in a static
 * instance, so every later call returns the same object. The certificate and key go to the TLS and
 * pairing code, and pem turns any certificate into the text form that is sent to hosts and stored
 * in preferences.
 */
package com.limelight.binding.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** The client's self-signed RSA certificate and key, kept as client.crt and client.key. */
public class AndroidCryptoProvider {

    /**
     * Set by the first successful get. Later calls return it whatever dir they pass, and a failed
     * call leaves it null so the next call tries again.
     */
    private static AndroidCryptoProvider instance;

    private final X509Certificate cert;
    private final PrivateKey key;

    private AndroidCryptoProvider(X509Certificate cert, PrivateKey key) {
        this.cert = cert;
        this.key = key;
    }

    public static synchronized AndroidCryptoProvider get(File dir) {
        if (instance != null) return instance;
        File certFile = new File(dir, "client.crt"), keyFile = new File(dir, "client.key");
        try {
            // If either file is missing, both are made anew and the one that remained is
            // overwritten, so the two files come from the same key pair.
            if (!certFile.exists() || !keyFile.exists()) {
                KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
                gen.initialize(2048);
                KeyPair pair = gen.generateKeyPair();
                X500Name name = new X500Name("CN=C1 Client");
                // The same millisecond value serves as the serial number and anchors the validity
                // window, which runs from one day (86400000 ms) before now to 20 * 365 = 7300 days
                // after.
                long now = System.currentTimeMillis();
                byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                        new Date(now - 86400000L), new Date(now + 20L * 365 * 86400000L), name, pair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()))
                        .getEncoded();
                // The directory is created first because Files.write fails when the parent
                // directory does not exist.
                dir.mkdirs();
                Files.write(certFile.toPath(), der);
                // getEncoded on an RSA private key gives PKCS#8 bytes, which is the form
                // PKCS8EncodedKeySpec reads back below.
                Files.write(keyFile.toPath(), pair.getPrivate().getEncoded());
            }
            // The files are read back from disk even right after generating, so a fresh identity
            // and a stored one go through the same parsing.
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(certFile.toPath())));
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
            instance = new AndroidCryptoProvider(cert, key);
            return instance;
        } catch (Exception e) {
            // Any failure in generation, I/O or parsing surfaces as an unchecked exception, and
            // instance stays null.
            throw new IllegalStateException("Client certificate unavailable", e);
        }
    }

    public X509Certificate getClientCertificate() { return cert; }

    public PrivateKey getClientPrivateKey() { return key; }

    public String getPemEncodedClientCertificate() {
        return pem(cert);
    }

    /** A certificate in PEM form. */
    public static String pem(X509Certificate cert) {
        try {
            // Uses MIME Base64 with 64 characters per line and \n separators, wrapped in BEGIN/END
            // lines. For example, a 1000-byte DER certificate becomes 1336 characters: 20 full
            // lines and one line of 56.
            return "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded())
                    + "\n-----END CERTIFICATE-----\n";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
