/*
 * Holds the known hosts in memory, keyed by the uuid each host reports, and mirrors them into a
 * private preferences file alongside this client's unique id. onCreate reloads every stored host.
 * The binder lets callers add a host by its manual address, look hosts up, and run a single
 * background thread that refreshes each host's serverinfo and reports it to the current listener
 * once per round. refresh talks plain HTTP through NvHTTP, and save writes the fields needed to
 * reach a host again.
 */
package com.limelight.computers;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import com.limelight.binding.PlatformBinding;
import com.limelight.binding.crypto.AndroidCryptoProvider;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.nvstream.http.NvHTTP;
import com.limelight.utils.ServerHelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the known streaming hosts (in its preferences) and polls their serverinfo while asked to. */
public class ComputerManagerService extends Service {

    /**
     * The pause between polling rounds, added to whatever time a round spends waiting on request
     * timeouts.
     */
    private static final int POLL_MS = 1500;

    public interface ComputerManagerListener {
        void notifyComputerUpdated(ComputerDetails details);
    }

    private final ComputerManagerBinder binder = new ComputerManagerBinder();
    /**
     * A ConcurrentHashMap is needed because the poll thread iterates it while binder calls add
     * hosts.
     */
    private final Map<String, ComputerDetails> computers = new ConcurrentHashMap<>();
    /**
     * The poll thread reads this on each round and stops looping once it becomes null.
     */
    private volatile ComputerManagerListener listener;
    private Thread pollThread;

    public class ComputerManagerBinder extends Binder {

        /** This client's id (16 hex chars), kept across runs. */
        public String getUniqueId() {
            SharedPreferences p = prefs();
            String id = p.getString("uniqueid", null);
            if (id == null) {
                // A UUID without dashes has 32 hex digits; the first 16 are kept and lowercased.
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toLowerCase(Locale.US);
                p.edit().putString("uniqueid", id).apply();
            }
            return id;
        }

        /** Asks the host at its manual address for serverinfo and keeps it; false when it doesn't answer. */
        public boolean addComputerBlocking(ComputerDetails details) {
            // refresh prefers activeAddress over manualAddress, so this sends the first query to
            // the address the user gave.
            details.activeAddress = details.manualAddress;
            // On success, refresh has replaced details.uuid and httpsPort with the host's own
            // values, so the map key comes from the host and not from the caller.
            if (!refresh(details)) return false;
            ComputerDetails known = computers.get(details.uuid);
            // Re-adding a host that is already known keeps its pinned certificate, so a re-add
            // does not drop pairing.
            if (known != null && details.serverCert == null) details.serverCert = known.serverCert;
            // A second add that reports the same host uuid replaces the earlier entry.
            computers.put(details.uuid, details);
            save(details);
            return true;
        }

        public ComputerDetails getComputer(String uuid) {
            return uuid == null ? null : computers.get(uuid);
        }

        public void invalidateStateForComputer(String uuid) {
            ComputerDetails d = getComputer(uuid);
            if (d != null) { d.state = ComputerDetails.State.UNKNOWN; save(d); }
        }

        /**
         * Calling this again while polling only swaps the listener, because one thread serves all
         * callers.
         */
        public synchronized void startPolling(ComputerManagerListener l) {
            listener = l;
            if (pollThread != null) return;
            pollThread = new Thread(() -> {
                while (listener != null) {
                    // Each host is refreshed and reported in turn. The listener is read again
                    // after the refresh, so a stop during a slow request skips the callback.
                    for (ComputerDetails d : computers.values()) {
                        refresh(d);
                        ComputerManagerListener current = listener;
                        if (current != null) current.notifyComputerUpdated(d);
                    }
                    // stopPolling interrupts this sleep, so the thread ends without waiting out
                    // POLL_MS.
                    try { Thread.sleep(POLL_MS); } catch (InterruptedException e) { return; }
                }
            }, "c1-poll");
            pollThread.start();
        }

        public synchronized void stopPolling() {
            listener = null;
            if (pollThread != null) pollThread.interrupt();
        }

        /**
         * Call this after stopPolling, because join waits for the loop to see a null listener.
         * Clearing pollThread lets a later startPolling create a fresh thread.
         */
        public void waitForPollingStopped() {
            Thread t;
            synchronized (this) { t = pollThread; pollThread = null; }
            if (t == null) return;
            try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /** Where the unique id and the known computers are kept. */
    private SharedPreferences prefs() {
        return getSharedPreferences("computer_manager", MODE_PRIVATE);
    }

    /** Writes the computer (addresses, ports, pinned certificate) beside the unique id. */
    private void save(ComputerDetails d) {
        try {
            // The host is stored as JSON under "computer." + uuid. state is not written, so every
            // reloaded host starts as UNKNOWN.
            JSONObject o = new JSONObject().put("uuid", d.uuid).put("httpsPort", d.httpsPort);
            if (d.manualAddress != null) o.put("manual", d.manualAddress.address).put("manualPort", d.manualAddress.port);
            if (d.activeAddress != null) o.put("active", d.activeAddress.address).put("activePort", d.activeAddress.port);
            X509Certificate cert = d.serverCert;
            if (cert != null) o.put("cert", AndroidCryptoProvider.pem(cert));
            prefs().edit().putString("computer." + d.uuid, o.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Only keys with the computer. prefix hold hosts; uniqueid lives in the same file and
            // is skipped here.
            for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
                if (!e.getKey().startsWith("computer.")) continue;
                JSONObject o = new JSONObject((String) e.getValue());
                ComputerDetails d = new ComputerDetails();
                d.uuid = o.getString("uuid");
                d.httpsPort = o.getInt("httpsPort");
                if (o.has("manual")) d.manualAddress = new ComputerDetails.AddressTuple(o.getString("manual"), o.getInt("manualPort"));
                if (o.has("active")) d.activeAddress = new ComputerDetails.AddressTuple(o.getString("active"), o.getInt("activePort"));
                // The stored PEM text is parsed back into a certificate. A single malformed entry
                // makes onCreate throw.
                if (o.has("cert")) d.serverCert = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(o.getString("cert").getBytes(StandardCharsets.US_ASCII)));
                computers.put(d.uuid, d);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the host's serverinfo over plain HTTP into details; false (and OFFLINE) when it doesn't answer. */
    private boolean refresh(ComputerDetails details) {
        try {
            // serverCert is passed as null, so getServerInfo always uses plain HTTP on the address
            // port with the 2000 ms probe timeout.
            String info = new NvHTTP(ServerHelper.getCurrentAddressFromComputer(details), details.httpsPort,
                    binder.getUniqueId(), null, PlatformBinding.getCryptoProvider(this)).getServerInfo(false);
            // A reply without HttpsPort makes parseInt throw, which is counted as offline just
            // like a failed request.
            details.uuid = NvHTTP.getXmlString(info, "uniqueid");
            details.httpsPort = Integer.parseInt(NvHTTP.getXmlString(info, "HttpsPort"));
            details.state = ComputerDetails.State.ONLINE;
            return true;
        } catch (Exception e) {
            details.state = ComputerDetails.State.OFFLINE;
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
