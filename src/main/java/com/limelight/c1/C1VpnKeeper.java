/*
 * Registers a single default-network callback for the process. The callback remembers whether C1Wg
 * reported connected when the network was lost, and after such a loss it starts a reconnect on a
 * new thread once a network is available.
 */
package com.limelight.c1;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/** Brings the shop tunnel back up when the device's network returns after a loss while it was up. */
public final class C1VpnKeeper {

    private static boolean armed;

    private C1VpnKeeper() {}

    /** Watches the default network; arming again does nothing. */
    public static synchronized void arm(Context ctx) {
        if (armed) return;
        // The application context is kept so that the callback, which stays registered, does not
        // hold the caller's context.
        Context app = ctx.getApplicationContext();
        armed = true;
        app.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            private boolean lostWhileUp;

            @Override public void onLost(Network network) {
                if (C1Wg.get(app).isConnected()) lostWhileUp = true;
            }

            @Override public void onAvailable(Network network) {
                if (!lostWhileUp) return;
                lostWhileUp = false;
                new Thread(() -> C1Wg.get(app).connect(new C1Api(app))).start();
            }
        });
    }
}
