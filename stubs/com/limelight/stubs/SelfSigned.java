/*
 * Makes a fresh 2048-bit RSA key pair and a SHA256withRSA self-signed certificate, valid from one
 * day back to ten years ahead, and wraps them in TLS contexts. The server context always offers
 * that one certificate for RSA and accepts any client certificate. The client context accepts a
 * server only when its first certificate equals this one.
 */
package com.limelight.stubs;

import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Part of the stand-ins: a self-signed RSA identity for their TLS listeners. */
final class SelfSigned {

    final X509Certificate cert;
    final PrivateKey key;

    /** dnsName, when given, goes into the certificate's subject alternative names. */
    SelfSigned(String commonName, String dnsName) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        X500Name name = new X500Name("CN=" + commonName);
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 3650L * 86400000L), name, pair.getPublic());
        if (dnsName != null) {
            b.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.dNSName, dnsName)));
        }
        cert = new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        key = pair.getPrivate();
    }

    /** A server context presenting this identity and taking any client certificate. */
    SSLContext serverContext() throws Exception {
        X509ExtendedKeyManager keys = new X509ExtendedKeyManager() {
            @Override public String[] getClientAliases(String t, Principal[] i) { return null; }
            @Override public String chooseClientAlias(String[] t, Principal[] i, Socket s) { return null; }
            @Override public String[] getServerAliases(String t, Principal[] i) { return new String[]{"server"}; }
            @Override public String chooseServerAlias(String t, Principal[] i, Socket s) {
                return "RSA".equals(t) ? "server" : null;
            }
            @Override public String chooseEngineServerAlias(String t, Principal[] i, SSLEngine e) {
                return chooseServerAlias(t, i, null);
            }
            @Override public X509Certificate[] getCertificateChain(String a) { return new X509Certificate[]{cert}; }
            @Override public PrivateKey getPrivateKey(String a) { return key; }
        };
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(new KeyManager[]{keys}, new TrustManager[]{trustOnly(null)}, new SecureRandom());
        return ctx;
    }

    /** A client context that trusts this certificate alone. */
    SSLContext clientContext() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(null, new TrustManager[]{trustOnly(cert)}, new SecureRandom());
        return ctx;
    }

    /** Takes any client; trusts a server only when it presents the given certificate. */
    private static X509TrustManager trustOnly(X509Certificate server) {
        return new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String auth) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String auth)
                    throws java.security.cert.CertificateException {
                if (server == null || !server.equals(chain[0])) {
                    throw new java.security.cert.CertificateException("untrusted server");
                }
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
    }
}
