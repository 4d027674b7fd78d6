/*
 * A mutable record of one host, shared between the computer manager's poll thread and its callers.
 */
package com.limelight.nvstream.http;

import java.security.cert.X509Certificate;

/** A streaming host (shop PC) as the computer manager knows it. */
public class ComputerDetails {

    public enum State { ONLINE, OFFLINE, UNKNOWN }

    public static class AddressTuple {
        public final String address;
        public final int port;

        public AddressTuple(String address, int port) {
            this.address = address;
            this.port = port;
        }
    }

    /** The host's own id from its serverinfo. */
    public String uuid;
    /**
     * Volatile because the poll thread writes it while other threads read it.
     */
    public volatile State state = State.UNKNOWN;
    /**
     * Preferred over manualAddress whenever it is set.
     */
    public AddressTuple activeAddress;
    public AddressTuple manualAddress;
    public int httpsPort;
    /** The host certificate pinned at pairing; null until paired. */
    public volatile X509Certificate serverCert;
}
