/*
 * Drives C1WebActivity under Robolectric with a ShopRig backend and RECORD_AUDIO granted, playing
 * the page's side by calling C1App methods through reflection. It checks which URL the WebView
 * loads for launches, push paths and deep links, and how polling feeds an argument-less connect.
 * It also covers token and mic storage, the OAuth nonce check, saving to the gallery, and back,
 * chooser, modal and popup handling. Outcomes are read from ShadowWebView's last loaded URL and
 * evaluated script, started activities, toasts and the content resolver's recorded inserts.
 */
package com.limelight.c1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.limelight.R;
import com.limelight.ShopRig;
import com.limelight.preferences.StreamSettings;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The customer app; the page's part is played through the C1App bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * Every page the activity loads must start with this base. Tests build expected URLs from it
     * and use other hosts as off-site.
     */
    private static final String SITE = "https://play-portal.example";
    private ShopRig rig;

    @Before public void up() throws Exception {
        rig = new ShopRig();
        // Granted before any activity opens, so these tests never reach a missing-permission path.
        shadowOf(rig.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    }

    @After public void down() { rig.close(); }

    /**
     * setup runs create, start, resume and visible. A null intent stands for a plain launcher
     * start.
     */
    private ActivityController<C1WebActivity> open(Intent intent) {
        return Robolectric.buildActivity(C1WebActivity.class, intent).setup();
    }

    private static ShadowWebView web(Activity a) { return shadowOf((WebView) a.findViewById(R.id.c1_web)); }

    /** The page calls the bridge. */
    static Object bridge(Activity a, String name, Object... args) throws Exception {
        // Takes the first public method with that name, so overloads are not told apart, and args
        // must fit its parameters or invoke throws. setAccessible is needed when the object's
        // class is not public, even for its public methods.
        Object b = web(a).getJavascriptInterface("C1App");
        for (Method m : b.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(b, args);
            }
        }
        // Reached only when no public method has that name.
        throw new NoSuchMethodException(name);
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * A plain launch opens /dashboard, and a path in the url extra is appended to SITE. A value
     * starting with //, which would name another host, falls back to /dashboard. A billing link
     * keeps a plain slip like AB-12 and drops one that decodes to markup like <x>.
     */
    @Test public void opensHomeAPushPathOrTheBillingReturnAndPollsTheBookedMachine() throws Exception {
        assertEquals(SITE + "/dashboard", web(open(null).get()).getLastLoadedUrl());
        assertEquals(SITE + "/promo/7", web(open(new Intent().putExtra("url", "/promo/7")).get()).getLastLoadedUrl());
        assertEquals(SITE + "/dashboard", web(open(new Intent().putExtra("url", "//evil.example/x")).get()).getLastLoadedUrl());
        assertEquals(SITE + "/dashboard/billing?slip=AB-12",
                web(open(view("c1cloud://billing?slip=AB-12")).get()).getLastLoadedUrl());
        assertEquals(SITE + "/dashboard/billing", web(open(view("c1cloud://billing?slip=%3Cx%3E")).get()).getLastLoadedUrl());

        // With a session stored and a machine booked, the page is given the token by an evaluated
        // script that calls C1App.token(out).
        rig.app.getSharedPreferences("c1_prefs", Context.MODE_PRIVATE).edit()
                .putString("session_token", rig.backend.issueTokens("0812345678")[0]).commit();
        new C1Api(rig.app).autoClaim("standard");
        ActivityController<C1WebActivity> c = open(null);
        C1WebActivity a = c.get();
        assertTrue(web(a).getLastEvaluatedJavascript().contains("C1App.token(out)"));
        // newIntent on the running activity must reload its WebView, for both a url extra and a
        // deep link.
        c.newIntent(new Intent().putExtra("url", "/dashboard/history"));
        assertEquals(SITE + "/dashboard/history", web(a).getLastLoadedUrl());
        c.newIntent(view("c1cloud://billing?slip=CD-34"));
        assertEquals(SITE + "/dashboard/billing?slip=CD-34", web(a).getLastLoadedUrl());

        // the page starts a stream with no arguments: the machine from the last poll
        assertTrue(ShopRig.await(() -> {
            // Empty machine, address and app make connect fall back to the machine found by the
            // activity's poll. It is retried until the poll has found one and a stream screen
            // starts.
            try { bridge(a, "connect", "", "", ""); } catch (Exception e) { throw new AssertionError(e); }
            return shadowOf(a).peekNextStartedActivity() != null;
        }, 8000));
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(C1ConnectActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("PC-01", play.getStringExtra("c1.machine_id"));
        assertEquals("127.0.0.1", play.getStringExtra("c1.address"));
    }

    /**
     * token ignores a value that is not a backend-issued token. micOn starts true and follows
     * setMic. openSettings and openApp both open StreamSettings, and two connect calls start one
     * stream.
     */
    @Test public void bridgeKeepsTokenMicAndOpensSettingsAndStreams() throws Exception {
        C1WebActivity a = open(null).get();
        // "short" is not stored and getToken stays null, while the issued token below is kept.
        bridge(a, "token", "short");
        assertNull(new C1Api(a).getToken());
        String jwt = rig.backend.issueTokens("0812345678")[0];
        bridge(a, "token", jwt);
        assertEquals(jwt, new C1Api(a).getToken());

        assertTrue((Boolean) bridge(a, "micOn"));
        bridge(a, "setMic", false);
        assertFalse((Boolean) bridge(a, "micOn"));

        bridge(a, "openSettings");
        bridge(a, "openApp");
        // The started activities appear only once the main looper runs, so the bridge hands its
        // work to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StreamSettings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(StreamSettings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        bridge(a, "connect", "PC-02", "127.0.0.1", "Valorant");
        bridge(a, "connect", "PC-02", "127.0.0.1", "Valorant");   // one stream at a time
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals("Valorant", play.getStringExtra("c1.app_name"));
        // The mic extra follows the setMic(false) made earlier in this test.
        assertFalse(play.getBooleanExtra("c1.mic", true));
        // The second connect started nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * oauthLogin opens SITE/login with app_nonce and app_device. A code return is exchanged for a
     * session that is also written to the page's localStorage. A token return is taken only when
     * its nonce equals the one stored by the latest login, and a stored nonce serves one return.
     */
    @Test public void oauthReturnsAreTakenOnlyWithTheStoredNonce() throws Exception {
        ActivityController<C1WebActivity> c = open(null);
        C1WebActivity a = c.get();
        bridge(a, "oauthLogin", "google");
        assertTrue(ShopRig.await(() -> shadowOf(a).peekNextStartedActivity() != null, 8000));
        Uri login = shadowOf(a).getNextStartedActivity().getData();
        assertEquals(SITE + "/login", login.getScheme() + "://" + login.getHost() + login.getPath());
        String nonce = login.getQueryParameter("app_nonce");
        // The code is issued for the app_device the login URL carried.
        String code = rig.backend.issueOAuthCode(login.getQueryParameter("app_device"), "0812345678");

        // Code and nonce travel in the fragment after #, not in the query.
        c.newIntent(view("c1cloud://auth#code=" + code + "&nonce=" + nonce));
        assertTrue(ShopRig.await(() -> new C1Api(a).getToken() != null, 8000));
        assertTrue(web(a).getLastEvaluatedJavascript().contains("localStorage.setItem('c1cloud_session'"));

        // a token return: its nonce must be the one stored by the last login
        bridge(a, "oauthLogin", "discord");
        assertTrue(ShopRig.await(() -> shadowOf(a).peekNextStartedActivity() != null, 8000));
        nonce = shadowOf(a).getNextStartedActivity().getData().getQueryParameter("app_nonce");
        // Nonce "other" does not match, so the return is refused with the try-again toast.
        c.newIntent(view("c1cloud://auth#access_token=eyJforged0000000000000&refresh_token=r&nonce=other"));
        assertEquals("เข้าสู่ระบบไม่สำเร็จ — ลองกดเข้าสู่ระบบใหม่อีกครั้ง", ShadowToast.getTextOfLatestToast());
        // Refused although this nonce was the stored one, because the mismatched return before it
        // cleared it. The session from the code return stays.
        c.newIntent(view("c1cloud://auth#access_token=eyJgood00000000000000000&refresh_token=r&nonce=" + nonce));
        assertEquals("เข้าสู่ระบบไม่สำเร็จ — ลองกดเข้าสู่ระบบใหม่อีกครั้ง", ShadowToast.getTextOfLatestToast());
        assertFalse(new C1Api(a).getToken().startsWith("eyJgood"));   // the first return used up the nonce

        // A fresh login stores a new nonce, and a token return carrying it is kept as given.
        bridge(a, "oauthLogin", "discord");
        assertTrue(ShopRig.await(() -> shadowOf(a).peekNextStartedActivity() != null, 8000));
        nonce = shadowOf(a).getNextStartedActivity().getData().getQueryParameter("app_nonce");
        c.newIntent(view("c1cloud://auth#access_token=eyJgood00000000000000000&refresh_token=r&nonce=" + nonce));
        assertEquals("eyJgood00000000000000000", new C1Api(a).getToken());
    }

    /**
     * Covers saveFile and downloads, which insert into MediaStore with the given display name and
     * relative_path Pictures/Play Portal. saveFile accepts only data: URLs. A download of an https
     * URL is fetched by script run in the page.
     */
    @Test public void savesDataUrlsIntoTheGalleryAlbum() throws Exception {
        C1WebActivity a = open(null).get();
        bridge(a, "saveFile", "data:image/png;base64,iVBORw0KGgo=", "qr.png");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("บันทึกลงคลังภาพแล้ว (อัลบั้ม Play Portal)", ShadowToast.getTextOfLatestToast());
        ContentValues v = shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("qr.png", v.getAsString("_display_name"));
        assertEquals("Pictures/Play Portal", v.getAsString("relative_path"));

        // An https URL is not a data: URL, so saveFile refuses it with the invalid-file toast.
        bridge(a, "saveFile", "https://play-portal.example/qr.png", "qr.png");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("บันทึกไม่สำเร็จ — ไฟล์ไม่ถูกต้อง", ShadowToast.getTextOfLatestToast());

        // downloads: a data: URL is saved at once, any other is read out through the page
        web(a).getDownloadListener().onDownloadStart("data:image/jpeg;base64,/9j/4AAQ", "ua",
                "attachment; filename=\"slip.jpg\"", "image/jpeg", 10);
        // The name comes from the Content-Disposition filename. Index 1 is this download's insert,
        // after the saveFile one.
        assertTrue(ShopRig.await(() -> shadowOf(a.getContentResolver()).getInsertStatements().size() == 2, 8000));
        assertEquals("slip.jpg", shadowOf(a.getContentResolver()).getInsertStatements().get(1)
                .getContentValues().getAsString("_display_name"));
        // With no disposition and an https URL, nothing is inserted at once; instead a GET for the
        // URL is evaluated in the page.
        web(a).getDownloadListener().onDownloadStart(SITE + "/qr/5.png", "ua", null, "image/png", 10);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web(a).getLastEvaluatedJavascript().contains("x.open('GET',\"" + SITE + "/qr/5.png\")"));
    }

    /**
     * Back steps through WebView history, and the file chooser opens as ACTION_CHOOSER and answers
     * its callback once for two results. Finished pages get the __c1Modal script. A popup's
     * navigation goes to the main view or out to another app by host.
     */
    @Test public void backWalksTheHistoryTheSlipChooserAnswersAndPagesGetTheModal() {
        C1WebActivity a = open(null).get();
        WebView view = a.findViewById(R.id.c1_web);
        web(a).pushEntryToHistory(SITE + "/dashboard");
        web(a).pushEntryToHistory(SITE + "/dashboard/billing");
        // With two history entries, the WebView takes back (goBack once) and onKeyDown returns
        // true, so the activity does not close.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web(a).getGoBackInvocations());

        // An array so the lambda can change the count.
        int[] answered = {0};
        ValueCallback<Uri[]> callback = uris -> answered[0]++;
        web(a).getWebChromeClient().onShowFileChooser(view, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        // (Robolectric's WebView has no provider to parse a picked file, so the chooser is closed)
        a.onActivityResult(5004, Activity.RESULT_CANCELED, null);
        // The same result a second time must not call the callback again, which is why answered
        // stays 1.
        a.onActivityResult(5004, Activity.RESULT_CANCELED, null);
        assertEquals(1, answered[0]);

        // A finished load of a site page makes the activity evaluate the script defining
        // window.__c1Modal.
        web(a).getWebViewClient().onPageFinished(view, SITE + "/dashboard");
        assertTrue(web(a).getLastEvaluatedJavascript().contains("window.__c1Modal"));

        // a new window: the site's page loads in the main view, another site's goes out to the browser
        WebView.WebViewTransport transport = view.new WebViewTransport();
        // Not a dialog, started by a user gesture. The message's transport brings back the child
        // WebView the activity made for the popup.
        web(a).getWebChromeClient().onCreateWindow(view, false, true, Message.obtain(new Handler(), 0, transport));
        WebView child = transport.getWebView();
        // A same-site link in the popup loads in the main view, not in the child.
        shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, request(SITE + "/dashboard/topup"));
        assertEquals(SITE + "/dashboard/topup", web(a).getLastLoadedUrl());
        // An off-site link leaves the main view on /topup and is started as an activity carrying
        // that URL instead.
        shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, request("https://ads.example/win"));
        assertEquals(SITE + "/dashboard/topup", web(a).getLastLoadedUrl());
        assertEquals("https://ads.example/win", shadowOf(a).getNextStartedActivity().getDataString());
    }

    /**
     * A main-frame GET with a user gesture. Only the URL varies between calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }
}
