/*
 * Builds the shared test setup: a ShopHost and a ShopBackend wired to it, one account with a
 * balance of 200, and the app's c1_prefs pointed at the backend's URL so the code under test talks
 * to it. newComputerManager gives Robolectric a fresh ComputerManagerService binder for the next
 * bindService. The static helpers drive the paused main looper in real time (await), script what
 * the microphone records (feedMic) and read a screen back as text (texts). Each test makes one rig
 * in setup and closes it in teardown, which shuts the backend before the host.
 */
package com.limelight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.limelight.computers.ComputerManagerService;
import com.limelight.stubs.ShopBackend;
import com.limelight.stubs.ShopHost;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** The stand-ins up, the app pointed at them, as the host (the launcher) would have it. */
public final class ShopRig implements AutoCloseable {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ShopHost host;
    public final ShopBackend backend;

    /**
     * Order matters here: the backend is built on the host, and the preferences are committed
     * synchronously so they are in place before any activity or C1Api reads them.
     */
    public ShopRig() throws Exception {
        host = new ShopHost();
        backend = new ShopBackend(host);
        backend.addAccount("0812345678", "Secret!23", 200);
        // lan_probe is the backend URL plus /health, so the LAN check reaches the same server as
        // every other call.
        app.getSharedPreferences("c1_prefs", Context.MODE_PRIVATE).edit().putString("backend_url", backend.url())
                .putString("lan_probe", backend.url() + "/health").commit();
        newComputerManager();
    }

    /** A new computer manager for the next bind, as Android makes after its last client unbinds. */
    public void newComputerManager() {
        // Android binds the computer manager for the app; Robolectric needs its binder handed over.
        ComputerManagerService service = Robolectric.setupService(ComputerManagerService.class);
        // The binder is registered for exactly this component intent, so a bind made after the
        // previous service was torn down needs this called again.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, ComputerManagerService.class),
                new ComponentName(app, ComputerManagerService.class), service.onBind(null));
    }

    /** Runs the main looper, its clock kept with real time, until cond holds; false after ms. */
    public static boolean await(BooleanSupplier cond, long ms) {
        // The deadline is wall-clock time because the backend answers on real threads. Each round
        // advances the main looper 20 ms, checks cond, then sleeps 20 ms of real time, which keeps
        // the two clocks roughly in step. With ms at 8000 that is at most about 200 rounds. An
        // interrupt ends the wait as a failure.
        long until = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    /** The microphone hears a square wave of this amplitude (0: silence), 10 ms a read as a real one. */
    public static void feedMic(int amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Fills 16-bit little-endian samples pairwise. Sample i/2 is +amplitude for the
                // first 24 of every 48 samples and -amplitude for the rest, so 3000 gives 24
                // samples of 3000, then 24 of -3000. An odd trailing byte is left as it was.
                for (int i = 0; i + 1 < size; i += 2) {
                    short s = (short) ((i / 2) % 48 < 24 ? amplitude : -amplitude);
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                // The sleep makes each read take about 10 ms, pacing the recorder like hardware.
                // Returning size reports the whole buffer as filled, and an interrupt reports zero
                // bytes read.
                try { Thread.sleep(10); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
    }

    /** The texts of the screen's shown views, one a line (an empty field's hint in brackets). */
    public static String texts(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not visible is skipped together with all its children, so the dump holds
        // only what a user would see.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // The walk is depth-first with the parent before its children, so the lines follow the
            // layout tree.
            if (t.getText().length() > 0) sb.append(t.getText()).append('\n');
            else if (t.getHint() != null) sb.append('[').append(t.getHint()).append("]\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    @Override public void close() {
        backend.close();
        host.close();
    }
}
