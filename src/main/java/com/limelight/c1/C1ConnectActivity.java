/*
 * Runs one connection attempt on a background thread once the computer-manager service binds.
 * work() first ensures the LAN path, asking for VPN permission and bringing up the tunnel if
 * needed. It then reserves the machine through C1Api, polls the manager for a host at the given
 * address (adding it manually if unseen), and pairs or re-pairs using a PIN that C1Api forwards to
 * the machine. Finally it fetches the app list and posts the stream launch to the main thread.
 * State shared across threads is the manager binder, the volatile found field written by the
 * polling callback, and the started flag. Status text changes through say and fail, which post to
 * the main looper so views are updated on that thread.
 */
package com.limelight.c1;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.limelight.R;
import com.limelight.binding.PlatformBinding;
import com.limelight.computers.ComputerManagerService;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.nvstream.http.HostHttpResponseException;
import com.limelight.nvstream.http.NvApp;
import com.limelight.nvstream.http.NvHTTP;
import com.limelight.nvstream.http.PairingManager;
import com.limelight.utils.ServerHelper;

import java.io.IOException;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Auto-connect to a C1 computer:
 *
 *   1. ensure the shop LAN is reachable, starting the VPN if needed
 *   2. reserve the computer with the control plane
 *   3. find the computer, pair automatically if needed
 *   4. launch + stream the requested application ("Desktop" by default)
 *
 * Progress is shown as a step headline + a small detail line.
 */
public class C1ConnectActivity extends Activity {

    /**
     * Request code matched in onActivityResult to recognise the VPN permission result; it only
     * needs to differ from other requests this activity makes.
     */
    private static final int REQ_VPN_PERM = 7101;

    /**
     * Read from intent extras in onCreate; appName falls back to "Desktop" when missing or empty,
     * so it is not null by the time work runs.
     */
    private String machineId, address, appName;
    private C1Api api;
    /**
     * Created lazily in ensureNetwork and kept for later passes, so a retry reuses the same
     * instance.
     */
    private C1Wg wg;
    /**
     * Set in onServiceConnected and cleared on disconnect; work uses it without a null check, so
     * work must only run after the bind has completed.
     */
    private ComputerManagerService.ComputerManagerBinder managerBinder;
    /**
     * Keeps onServiceConnected from starting another work thread on a later connection once a run
     * has begun.
     */
    private boolean started;

    private TextView step, detail;
    private Button retryBtn, backBtn;
    private final Handler ui = new Handler(Looper.getMainLooper());

    /** True if the failure means the stored server certificate was rejected. */
    private boolean certRejected(Throwable t) {
        // Walks the cause chain from outermost to innermost. For example, an IOException wrapping
        // a HostHttpResponseException with code 401 returns true on the second link.
        for (Throwable c = t; c != null; c = c.getCause()) {
            // HTTP 401 or a certificate-verification failure both mean the host
            // no longer accepts our stored cert.
            if (c instanceof HostHttpResponseException
                    && ((HostHttpResponseException) c).getErrorCode() == 401) return true;
            String m = c.getMessage();
            if (m != null && m.contains("Certificate verification failed")) return true;
            // Stops if a throwable reports itself as its own cause, which would otherwise make
            // this loop spin forever.
            if (c.getCause() == c) break;
        }
        return false;
    }

    // ── step display ──────────────────────────────────────────────────────
    private void say(String s, String d) {
        // Posted because say is called from the worker thread; a null detail becomes empty text so
        // the previous detail line is cleared.
        ui.post(() -> {
            step.setText(s);
            detail.setText(d == null ? "" : d);
        });
    }

    /**
     * Same as say, but also reveals the retry and back buttons; work returns right after each fail
     * call, so these buttons are the only way forward.
     */
    private void fail(String s, String d) {
        ui.post(() -> {
            step.setText(s);
            detail.setText(d == null ? "" : d);
            retryBtn.setVisibility(View.VISIBLE);
            backBtn.setVisibility(View.VISIBLE);
        });
    }

    // ── network ───────────────────────────────────────────────────────────
    /** Blocks until the LAN path is up (starting the VPN if needed) or fails. */
    private boolean ensureNetwork() {
        // Fast path: if the LAN already answers, no tunnel is started.
        if (api.lanReachable()) return true;
        if (wg == null) wg = C1Wg.get(this);
        Intent permit = wg.permissionIntent();
        // A non-null intent ends this pass; onActivityResult starts a fresh work thread once the
        // user grants permission, and that run begins again from the top.
        if (permit != null) {
            say("\u0e02\u0e2d\u0e2d\u0e19\u0e38\u0e0d\u0e32\u0e15\u0e2a\u0e23\u0e49\u0e32\u0e07 VPN",
                    "\u0e01\u0e14 \u0e2d\u0e19\u0e38\u0e0d\u0e32\u0e15 \u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e40\u0e04\u0e23\u0e37\u0e2d\u0e02\u0e48\u0e32\u0e22\u0e23\u0e49\u0e32\u0e19");
            // startActivityForResult is moved to the UI thread because ensureNetwork runs on the
            // worker thread.
            runOnUiThread(() -> startActivityForResult(permit, REQ_VPN_PERM));
            return false; // resume in onActivityResult
        }
        say("\u0e01\u0e33\u0e25\u0e31\u0e07\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e40\u0e04\u0e23\u0e37\u0e2d\u0e02\u0e48\u0e32\u0e22\u0e23\u0e49\u0e32\u0e19...", null);
        C1VpnKeeper.arm(this);
        if (!wg.connect(api)) {
            fail("\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e40\u0e04\u0e23\u0e37\u0e2d\u0e02\u0e48\u0e32\u0e22\u0e23\u0e49\u0e32\u0e19\u0e44\u0e21\u0e48\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08",
                    "\u0e40\u0e0a\u0e47\u0e04\u0e27\u0e48\u0e32\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e43\u0e0a\u0e49\u0e44\u0e14\u0e49 \u0e41\u0e25\u0e49\u0e27\u0e01\u0e14\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48");
            return false;
        }
        // wait until the LAN answers through the tunnel
        for (int i = 0; i < 15; i++) {
            if (api.lanReachable()) return true;
            try { Thread.sleep(1000); } catch (InterruptedException ie) { return false; }
        }
        fail("\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e40\u0e04\u0e23\u0e37\u0e2d\u0e02\u0e48\u0e32\u0e22\u0e23\u0e49\u0e32\u0e19\u0e44\u0e21\u0e48\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08",
                "\u0e2d\u0e38\u0e42\u0e21\u0e07\u0e04\u0e4c\u0e02\u0e36\u0e49\u0e19\u0e41\u0e25\u0e49\u0e27\u0e41\u0e15\u0e48\u0e22\u0e31\u0e07\u0e22\u0e34\u0e07\u0e44\u0e21\u0e48\u0e16\u0e36\u0e07\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e23\u0e49\u0e32\u0e19");
        return false;
    }

    // ── computer discovery + pairing ──────────────────────────────────────
    private volatile ComputerDetails found;

    /** Poll until the computer at addr is online (or ~20s). */
    private ComputerDetails findComputer(String addr) throws InterruptedException {
        // Default wait of 20000 ms, used after a host has been added manually.
        return findComputer(addr, 20000);
    }

    /**
     * The polling callback runs on another thread, so it writes the volatile found field while
     * this thread reads it; the first ONLINE match wins. With 6000 ms the loop sleeps at most
     * 6000/500 = 12 times, stopping early once found is set. The finally block stops polling and
     * waits for it to end even when interrupted.
     */
    private ComputerDetails findComputer(String addr, int timeoutMs)
            throws InterruptedException {
        found = null;
        managerBinder.startPolling(details -> {
            if (found != null) return;
            // A host matches if either its active or its manual address equals addr; it must also
            // be ONLINE.
            boolean match =
                    (details.activeAddress != null && addr.equals(details.activeAddress.address))
                    || (details.manualAddress != null
                        && addr.equals(details.manualAddress.address));
            if (match && details.state == ComputerDetails.State.ONLINE) found = details;
        });
        try {
            for (int i = 0; i < timeoutMs / 500 && found == null; i++) Thread.sleep(500);
        } finally {
            managerBinder.stopPolling();
            managerBinder.waitForPollingStopped();
        }
        return found;
    }

    /** Forget the stored (now-stale) server cert so the next pass re-pairs. */
    private void forgetCert(ComputerDetails details) {
        // Clears the cert on both the caller's copy and the manager's copy, so the next openHttp
        // builds a client without it and reports an unpaired state, which triggers pairNow.
        details.serverCert = null;
        ComputerDetails d = managerBinder.getComputer(details.uuid);
        if (d != null) d.serverCert = null;
        managerBinder.invalidateStateForComputer(details.uuid);
    }

    /**
     * NvHTTP takes the server cert at construction, so a new client is needed whenever
     * details.serverCert changes.
     */
    private NvHTTP openHttp(ComputerDetails details) throws IOException {
        return new NvHTTP(ServerHelper.getCurrentAddressFromComputer(details),
                details.httpsPort, managerBinder.getUniqueId(), details.serverCert,
                PlatformBinding.getCryptoProvider(this));
    }

    private boolean pairNow(NvHTTP http, ComputerDetails details)
            throws IOException, XmlPullParserException {
        say("\u0e01\u0e33\u0e25\u0e31\u0e07\u0e08\u0e31\u0e1a\u0e04\u0e39\u0e48\u0e01\u0e31\u0e1a\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07...",
                "\u0e23\u0e30\u0e1a\u0e1a\u0e17\u0e33\u0e43\u0e2b\u0e49\u0e2d\u0e31\u0e15\u0e42\u0e19\u0e21\u0e31\u0e15\u0e34 \u0e44\u0e21\u0e48\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e23\u0e2d\u0e01\u0e2d\u0e30\u0e44\u0e23");
        // The same PIN is sent to the machine through api.pair and then used by the local pairing
        // handshake; if the control-plane call fails, no handshake is attempted.
        String pin = PairingManager.generatePinString();
        C1Api.Result r = api.pair(machineId, pin);
        if (!r.ok()) {
            fail("\u0e08\u0e31\u0e1a\u0e04\u0e39\u0e48\u0e44\u0e21\u0e48\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08",
                    r.message("\u0e2a\u0e48\u0e07\u0e23\u0e2b\u0e31\u0e2a\u0e08\u0e31\u0e1a\u0e04\u0e39\u0e48\u0e44\u0e1b\u0e17\u0e35\u0e48\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49"));
            return false;
        }
        PairingManager pm = http.getPairingManager();
        PairingManager.PairState state = pm.pair(http.getServerInfo(true), pin);
        // On success the new cert is written to both the caller's copy and the manager's copy, and
        // the manager's state for this uuid is invalidated.
        if (state == PairingManager.PairState.PAIRED) {
            details.serverCert = pm.getPairedCert();
            ComputerDetails d = managerBinder.getComputer(details.uuid);
            if (d != null) d.serverCert = pm.getPairedCert();
            managerBinder.invalidateStateForComputer(details.uuid);
            return true;
        }
        // The detail line includes the returned pair state, so a maintainer can see which
        // non-PAIRED state ended the pairing.
        fail("\u0e08\u0e31\u0e1a\u0e04\u0e39\u0e48\u0e44\u0e21\u0e48\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08",
                "\u0e2a\u0e16\u0e32\u0e19\u0e30: " + state
                + "\n\n\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e1b\u0e25\u0e32\u0e22\u0e17\u0e32\u0e07\u0e2d\u0e32\u0e08\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e1e\u0e23\u0e49\u0e2d\u0e21 \u2014 \u0e23\u0e2d\u0e2a\u0e31\u0e01\u0e04\u0e23\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27\u0e01\u0e14\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48");
        return false;
    }

    // ── main flow ─────────────────────────────────────────────────────────
    private void work() {
        try {
            // appName is not checked here because onCreate already gives it a default.
            if (machineId == null || address == null || address.isEmpty()) {
                fail("\u0e44\u0e21\u0e48\u0e21\u0e35\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07",
                        "\u0e01\u0e25\u0e31\u0e1a\u0e44\u0e1b\u0e2b\u0e19\u0e49\u0e32\u0e01\u0e48\u0e2d\u0e19\u0e41\u0e25\u0e49\u0e27\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48");
                return;
            }
            // A false result covers both real failures (already shown by fail) and the VPN
            // permission detour, which resumes later in onActivityResult.
            if (!ensureNetwork()) return;

            say("\u0e01\u0e33\u0e25\u0e31\u0e07\u0e08\u0e2d\u0e07\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07...", machineId);
            C1Api.Result reserve = api.reserve(machineId);
            if (!reserve.ok()) {
                fail("\u0e08\u0e2d\u0e07\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e44\u0e21\u0e48\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08",
                        reserve.message("\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07"));
                return;
            }
            // maximum stream height reported by the control plane, passed on to the stream
            int maxHeight = reserve.body != null ? reserve.body.optInt("max_height", 0) : 0;

            say("\u0e01\u0e33\u0e25\u0e31\u0e07\u0e2b\u0e32\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07...", address);
            // A short 6 s search first, since an already-known host should appear quickly.
            ComputerDetails details = findComputer(address, 6000);
            if (details == null) {
                // Not discovered: add as a manual host by address.
                details = new ComputerDetails();
                // A manual host needs a port; 47989 is used for the address given in the intent.
                details.manualAddress = new ComputerDetails.AddressTuple(address, 47989);
                if (!managerBinder.addComputerBlocking(details)) {
                    fail("\u0e15\u0e48\u0e2d\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49",
                        "\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07 " + machineId + " (" + address + ") \u0e44\u0e21\u0e48\u0e15\u0e2d\u0e1a\n\n"
                        + "\u2022 \u0e40\u0e0a\u0e47\u0e04\u0e27\u0e48\u0e32 VPN/WiFi \u0e22\u0e31\u0e07\u0e15\u0e48\u0e2d\u0e2d\u0e22\u0e39\u0e48\n"
                        + "\u2022 \u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e2d\u0e32\u0e08\u0e40\u0e1e\u0e34\u0e48\u0e07\u0e40\u0e1b\u0e34\u0e14 \u0e23\u0e2d\u0e2a\u0e31\u0e01\u0e04\u0e23\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48");
                    return;
                }
                // After the manual add, the full 20 s search runs to wait for the host to come
                // online.
                details = findComputer(address);
                if (details == null) {
                    fail("\u0e15\u0e48\u0e2d\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49",
                            "\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e41\u0e25\u0e49\u0e27\u0e41\u0e15\u0e48\u0e2b\u0e32\u0e44\u0e21\u0e48\u0e40\u0e08\u0e2d \u2014 \u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07");
                    return;
                }
            }

            // reuse a cert cached on the manager's copy of this computer
            if (details.serverCert == null) {
                // Looked up by uuid, so this only helps when the manager already knows the host
                // under the same uuid.
                ComputerDetails cached = managerBinder.getComputer(details.uuid);
                if (cached != null && cached.serverCert != null) {
                    details.serverCert = cached.serverCert;
                }
            }

            // Talk to the computer, pairing if needed. If the stored server cert
            // is rejected, drop it, invalidate the computer's state and re-pair once.
            LinkedList<NvApp> apps = null;
            // At most two passes. For example, if pass 1 throws a 401 from getAppList,
            // certRejected is true, so forgetCert clears the cert; pass 2 then sees an unpaired
            // state, pairs, reopens the client and lists apps. Any exception on pass 2, or a
            // non-cert exception on pass 1, is rethrown to the outer catch.
            for (int attempt = 1; attempt <= 2 && apps == null; attempt++) {
                try {
                    NvHTTP http = openHttp(details);
                    if (http.getPairState() != PairingManager.PairState.PAIRED) {
                        // pairNow has already shown its own failure, so work just returns.
                        if (!pairNow(http, details)) return;
                        http = openHttp(details); // fresh client carrying the new cert
                    }
                    say("\u0e01\u0e33\u0e25\u0e31\u0e07\u0e40\u0e1b\u0e34\u0e14\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07...", null);
                    apps = http.getAppList();
                } catch (Exception e) {
                    if (attempt == 2 || !certRejected(e)) throw e;
                    say("\u0e43\u0e1a\u0e23\u0e31\u0e1a\u0e23\u0e2d\u0e07\u0e40\u0e14\u0e34\u0e21\u0e43\u0e0a\u0e49\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49\u0e41\u0e25\u0e49\u0e27",
                            "\u0e01\u0e33\u0e25\u0e31\u0e07\u0e08\u0e31\u0e1a\u0e04\u0e39\u0e48\u0e43\u0e2b\u0e21\u0e48\u0e43\u0e2b\u0e49\u0e2d\u0e31\u0e15\u0e42\u0e19\u0e21\u0e31\u0e15\u0e34...");
                    forgetCert(details); // re-pair next pass
                }
            }
            // Reached only if getAppList returned null on both passes.
            if (apps == null) {
                fail("\u0e15\u0e48\u0e2d\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49",
                        "\u0e08\u0e31\u0e1a\u0e04\u0e39\u0e48\u0e43\u0e2b\u0e21\u0e48\u0e41\u0e25\u0e49\u0e27\u0e22\u0e31\u0e07\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e44\u0e21\u0e48\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08 \u2014 \u0e01\u0e14\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07");
                return;
            }

            NvApp app = null;
            for (NvApp a : apps) {
                // Matches the requested name ignoring case; if nothing matches, the first listed
                // app is used, and only an empty list is an error.
                if (appName.equalsIgnoreCase(a.getAppName())) { app = a; break; }
            }
            if (app == null && !apps.isEmpty()) app = apps.getFirst();
            if (app == null) {
                fail("\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e41\u0e2d\u0e1b\u0e1a\u0e19\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07",
                        "\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e19\u0e35\u0e49\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32 Sunshine \u0e43\u0e2b\u0e49\u0e21\u0e35\u0e41\u0e2d\u0e1b\u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e2a\u0e15\u0e23\u0e35\u0e21");
                return;
            }

            // Copies into final locals so the UI lambda can capture them; maxHeight is captured as
            // effectively final.
            final NvApp finalApp = app;
            final ComputerDetails finalDetails = details;
            // Mic start, intent creation and startActivity run on the main thread, and finish
            // closes this screen after handing over to the stream.
            ui.post(() -> {
                // start the mic channel when requested
                if (getIntent().getBooleanExtra("c1.mic", false)) {
                    C1Mic.start(C1ConnectActivity.this, address);
                }
                Intent stream = ServerHelper.createStartIntent(this, finalApp,
                        finalDetails, managerBinder);
                stream.putExtra("c1.max_height", maxHeight);
                startActivity(stream);
                finish();
            });
        } catch (Exception e) {
            // Any unexpected exception ends the run here, showing its simple class name plus its
            // message when it has one.
            fail("\u0e40\u0e01\u0e34\u0e14\u0e02\u0e49\u0e2d\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14", e.getClass().getSimpleName()
                    + (e.getMessage() != null ? "\n" + e.getMessage() : ""));
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Results for any other request code are ignored.
        if (req != REQ_VPN_PERM) return;
        if (res == RESULT_OK) {
            // A new thread is used because onActivityResult runs on the main thread and work
            // blocks on network calls and sleeps.
            new Thread(this::work).start();
        } else {
            fail("\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49\u0e2d\u0e19\u0e38\u0e0d\u0e32\u0e15\u0e43\u0e2b\u0e49\u0e2a\u0e23\u0e49\u0e32\u0e07 VPN",
                    "\u0e15\u0e49\u0e2d\u0e07\u0e2d\u0e19\u0e38\u0e0d\u0e32\u0e15\u0e01\u0e48\u0e2d\u0e19 \u0e16\u0e36\u0e07\u0e08\u0e30\u0e40\u0e02\u0e49\u0e32\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e08\u0e32\u0e01\u0e19\u0e2d\u0e01\u0e23\u0e49\u0e32\u0e19\u0e44\u0e14\u0e49");
        }
    }

    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName n, IBinder b) {
            managerBinder = (ComputerManagerService.ComputerManagerBinder) b;
            // Starts the first run only after the binder is stored, because work depends on
            // managerBinder.
            if (!started) { started = true; new Thread(C1ConnectActivity.this::work).start(); }
        }
        @Override
        public void onServiceDisconnected(ComponentName n) { managerBinder = null; }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_c1_connect);
        C1Insets.apply(findViewById(android.R.id.content));

        api = new C1Api(this);
        step = findViewById(R.id.c1_step);
        detail = findViewById(R.id.c1_detail);
        retryBtn = findViewById(R.id.c1_retry);
        backBtn = findViewById(R.id.c1_back);

        machineId = getIntent().getStringExtra("c1.machine_id");
        address = getIntent().getStringExtra("c1.address");
        appName = getIntent().getStringExtra("c1.app_name");
        if (appName == null || appName.isEmpty()) appName = "Desktop";

        retryBtn.setOnClickListener(v -> {
            retryBtn.setVisibility(View.GONE);
            backBtn.setVisibility(View.GONE);
            // Marks the run as started so a later service connection does not launch a second
            // concurrent run.
            started = true;
            new Thread(C1ConnectActivity.this::work).start();
        });
        backBtn.setOnClickListener(v -> finish());

        // BIND_AUTO_CREATE creates the service if it is not running, and onServiceConnected then
        // starts the work.
        bindService(new Intent(this, ComputerManagerService.class), conn, BIND_AUTO_CREATE);
        // The actual work starts once the service is bound (onServiceConnected).
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Exceptions from unbindService are swallowed, so destroying the activity does not crash
        // if the unbind call throws.
        try { unbindService(conn); } catch (Exception ignored) { }
    }
}
