/*
 * Runs C1ConnectActivity end to end against the rig. Each run builds the activity from the
 * machine, address and app-name extras, then waits in real time until it either starts Game or
 * shows its retry button. When Game starts, the test opens it and reads its visible texts. Setup
 * stores an access token for the seeded account in c1_prefs so the flow starts signed in. The POST
 * /machines/pair count on the backend shows when pairing happens and when a stored pairing is
 * reused.
 */
package com.limelight.c1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.limelight.Game;
import com.limelight.R;
import com.limelight.ShopRig;
import com.limelight.preferences.StreamSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Auto-connect and the stream settings, against the backend and streaming-host stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private ShopRig rig;

    @Before public void up() throws Exception {
        rig = new ShopRig();
        rig.app.getSharedPreferences("c1_prefs", Context.MODE_PRIVATE).edit()
                .putString("session_token", rig.backend.issueTokens("0812345678")[0]).commit();
    }

    @After public void down() { rig.close(); }

    /** One run, with a new computer manager as Android gives after the last run unbound. */
    private C1ConnectActivity run(String machine, String address, String app) {
        // The previous run's unbind leaves its service finished, so each run registers a fresh
        // binder first.
        rig.newComputerManager();
        Intent i = new Intent(rig.app, C1ConnectActivity.class)
                .putExtra("c1.machine_id", machine).putExtra("c1.address", address).putExtra("c1.app_name", app);
        return Robolectric.buildActivity(C1ConnectActivity.class, i).setup().get();
    }

    /** The stream screen the flow opened, shown. */
    private String streamed(C1ConnectActivity a) {
        // The assertion message is the current step text, so a timeout shows where the flow
        // stalled. 60 s leaves room for pairing and the host's replies.
        assertTrue(((TextView) a.findViewById(R.id.c1_step)).getText().toString(),
                ShopRig.await(() -> shadowOf(a).peekNextStartedActivity() != null || failed(a), 60000));
        Intent stream = shadowOf(a).getNextStartedActivity();
        // On failure the message is the detail text, which is where the flow puts its error when
        // it does not stream.
        assertNotNull(((TextView) a.findViewById(R.id.c1_detail)).getText().toString(), stream);
        assertEquals(Game.class.getName(), stream.getComponent().getClassName());
        // The connect screen finishes itself once it has handed over to Game.
        assertTrue(a.isFinishing());
        return ShopRig.texts(Robolectric.buildActivity(Game.class, stream).setup().get());
    }

    private static boolean failed(C1ConnectActivity a) {
        // The retry button becoming visible is the only failure signal these tests use.
        return a.findViewById(R.id.c1_retry).getVisibility() == View.VISIBLE;
    }

    private static String failure(C1ConnectActivity a) {
        assertTrue(ShopRig.await(() -> failed(a), 60000));
        assertEquals(View.VISIBLE, a.findViewById(R.id.c1_back).getVisibility());
        return ((TextView) a.findViewById(R.id.c1_step)).getText() + "\n"
                + ((TextView) a.findViewById(R.id.c1_detail)).getText();
    }

    @Test public void pairsOnceWithThePinTheControlPlanePassedAndStreamsAtTheChosenResolution() {
        // The settings screen's content view holds a RadioGroup of resolutions as its first child,
        // and clicking index 2 stores 2560x1440 before the run.
        RadioGroup settings = (RadioGroup) ((ViewGroup) Robolectric.buildActivity(StreamSettings.class)
                .setup().get().findViewById(android.R.id.content)).getChildAt(0);
        ((RadioButton) settings.getChildAt(2)).performClick();   // 2560x1440

        String shown = streamed(run("PC-01", "127.0.0.1", "desktop"));
        // Although 2560x1440 was chosen, the stream shows 1920x1080, which matches the max_height
        // of 1080 that reserve returns for PC-01. The choice is therefore capped by the machine.
        assertTrue(shown, shown.contains("127.0.0.1\nDesktop\n1920x1080\n"));
        assertEquals("0812345678", rig.backend.machineHolder("PC-01"));
        assertEquals(1, rig.backend.count("POST /machines/pair"));

        // a second run reuses the pairing; an unknown app name takes the first app
        assertTrue(streamed(run("PC-01", "127.0.0.1", "Minesweeper")).contains("Desktop\n"));
        // The count is still one after the second run, so no new pairing was made.
        assertEquals(1, rig.backend.count("POST /machines/pair"));
    }

    @Test public void aRejectedStoredCertificateIsDroppedAndThePcRePairedOnce() throws Exception {
        streamed(run("PC-02", "127.0.0.1", "Valorant"));
        // forgetClients makes the host reject the stored client, so the next run must pair again
        // (the count goes from 1 to 2). PC-02 streams at 1280x720.
        rig.host.forgetClients();
        assertTrue(streamed(run("PC-02", "127.0.0.1", "Valorant")).contains("Valorant\n1280x720"));
        assertEquals(2, rig.backend.count("POST /machines/pair"));

        // newCertificate changes the host's certificate. The run after it pairs again (count 3),
        // and the run after that reuses the new pairing (still 3).
        rig.host.newCertificate();
        streamed(run("PC-02", "127.0.0.1", "Valorant"));
        assertEquals(3, rig.backend.count("POST /machines/pair"));
        streamed(run("PC-02", "127.0.0.1", "Valorant"));
        assertEquals(3, rig.backend.count("POST /machines/pair"));
    }

    @Test public void failuresShowTheirMessageWithRetryAndBack() {
        // lockPin makes pairing fail, and the shown step and detail include PIN_WRONG.
        rig.host.lockPin("x");
        assertTrue(failure(run("PC-01", "127.0.0.1", "Desktop")).contains("PIN_WRONG"));

        // A different address fails, and the message names the machine with that address in
        // brackets.
        assertTrue(failure(run("PC-01", "127.0.0.2", "Desktop")).contains("PC-01 (127.0.0.2)"));

        // An empty address fails. Retry hides the retry button while the flow runs again, and the
        // second attempt fails the same way.
        C1ConnectActivity none = run("PC-01", "", "Desktop");
        failure(none);
        none.findViewById(R.id.c1_retry).performClick();
        assertEquals(View.GONE, none.findViewById(R.id.c1_retry).getVisibility());
        failure(none);
    }
}
