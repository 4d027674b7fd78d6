/*
 * Launches the login and customer screens against a ShopRig backend and prints their text, so it
 * shows rather than asserts. The web screen also prints the URL its WebView loaded. Both
 * activities are destroyed, newest first, before try-with-resources closes the rig.
 */
package com.limelight;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.limelight.c1.C1LoginActivity;
import com.limelight.c1.C1WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: opens both launcher screens under Robolectric (the app's host here) with the
 * stand-ins of stubs/ running and the backend setting pointed at them, and prints what each shows.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        try (ShopRig rig = new ShopRig()) {
            System.out.println("backend stand-in: " + rig.backend.url());
            ActivityController<C1LoginActivity> login = Robolectric.buildActivity(C1LoginActivity.class).setup();
            // The condition is never true, so this only waits 1500 ms for background work to fill
            // the screen before ShopRig.texts reads it.
            ShopRig.await(() -> false, 1500);
            System.out.println("== C1LoginActivity (staff front page)\n" + ShopRig.texts(login.get()));
            ActivityController<C1WebActivity> web = Robolectric.buildActivity(C1WebActivity.class).setup();
            ShopRig.await(() -> false, 500);
            WebView view = web.get().findViewById(R.id.c1_web);
            System.out.println("== C1WebActivity (customer app)\nweb view loaded: "
                    + shadowOf(view).getLastLoadedUrl() + "\n" + ShopRig.texts(web.get()));
            web.pause().stop().destroy();
            login.pause().stop().destroy();
        }
    }
}
