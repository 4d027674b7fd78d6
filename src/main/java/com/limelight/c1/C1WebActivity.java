/*
 * Hosts the portal site in a WebView and connects its single-page app to native features through a
 * JavaScript bridge named C1App. After each page load the activity runs scripts in the page: one
 * finds a JWT in web storage or cookies and passes it back, one sends download links through the
 * bridge, and one turns the booked-machine card into a modal. A three-second poll keeps the API
 * token current and caches the server's current machine in a volatile field, which the bridge's
 * connect and mic-test calls read later. Social login leaves the app for the external browser and
 * comes back as a c1cloud: intent. That intent's session is stored in pendingSession and written
 * into the page's localStorage on the next page of the site to finish loading.
 */
package com.limelight.c1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.limelight.R;
import com.limelight.preferences.StreamSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The customer app: hosts the site in a WebView and lets the same SPA drive
 * everything (login, billing, picking a machine).
 *
 * The page talks to us through a `C1App` bridge. In a normal browser that
 * object is absent.
 */
public class C1WebActivity extends Activity {

    /**
     * Base origin of the site. pushUrl, slipUrl, applyOAuthSession and applyPendingSession all
     * compare against it with startsWith, so it must carry no trailing slash.
     */
    private static final String SITE = "https://play-portal.example";
    /**
     * Default start page, and the page reloaded once a login session has been written into
     * localStorage.
     */
    private static final String HOME = SITE + "/dashboard";

    /**
     * Request codes sent back through onActivityResult and onRequestPermissionsResult. They must
     * stay distinct from each other and from C1Push.REQ_NOTIF, which onRequestPermissionsResult
     * checks first.
     */
    private static final int REQ_FILE = 5004;
    private static final int REQ_VPN = 5003;
    private static final int REQ_SAVE = 5002;
    private static final int REQ_MIC = 5001;

    /**
     * The WebView, its progress bar and the page's pending file-chooser callback. These are
     * touched only on the main thread.
     */
    private WebView web;
    private ProgressBar bar;
    /**
     * Holds at most one pending file-chooser callback. Each callback must be answered exactly
     * once, either by onShowFileChooser replacing it or by onActivityResult delivering the result.
     */
    private ValueCallback<Uri[]> filePicker;
    /**
     * Main-thread handler. Bridge methods, network threads and ensureNet all post UI work through
     * it because they do not run on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Holds the current API token, which grabToken, the bridge and the OAuth flow update. It is
     * created in onCreate before the first poll can run.
     */
    private C1Api api;

    /** machine the server last reported, so the bridge can start a stream with no args */
    private volatile JSONObject machine;

    /** avoid two C1ConnectActivity instances racing on the same tunnel */
    private boolean connecting = false;

    /** how often the page's token and the current machine are refreshed */
    private static final long POLL_MS = 3000;

    /**
     * Runs on the main thread. grabToken is asynchronous, so the token check on the next lines
     * sees the value from an earlier round, not the one this call may find.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            grabToken();
            // Skipped while a stream launch is under way, until onResume clears connecting. The
            // me() call runs on its own thread because it is a network request, which is why
            // machine is volatile.
            if (!connecting && api.getToken() != null && !api.getToken().isEmpty()) {
                new Thread(() -> {
                    C1Api.Result r = api.me();
                    if (r.ok() && r.body != null) {
                        // Replaced only on a successful reply. A failed call keeps the previous
                        // machine, and a reply without a machine object sets it to null.
                        machine = r.body.optJSONObject("machine");
                    }
                }).start();
            }
            // Reposts itself every POLL_MS. onCreate schedules the first run and onDestroy removes
            // the callback, so the loop stops with the activity.
            ui.postDelayed(this, POLL_MS);
        }
    };

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before findViewById, and api before anything that can trigger the
        // poll or the bridge.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c1_web);

        api = new C1Api(this);

        // Runs only on a fresh start, not when the activity is recreated from saved state, so the
        // toast and the mic prompt are not repeated on rotation.
        if (savedInstanceState == null) {
            Toast.makeText(this, "Play Portal 2.6.12", Toast.LENGTH_SHORT).show();
            askMic();
        }

        web = findViewById(R.id.c1_web);
        bar = findViewById(R.id.c1_web_progress);

        // Pad the root for the system bars and display cutout so the page does
        // not sit underneath them.
        C1Insets.apply(findViewById(R.id.c1_web_root));

        // JavaScript and DOM storage are required: every injected script and the localStorage
        // token search depend on them.
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);          // token lives in localStorage
        s.setDatabaseEnabled(true);
        // Lets page media start without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        // Without this, onCreateWindow below is not called for window.open or target=_blank links.
        s.setSupportMultipleWindows(true);
        s.setUseWideViewPort(true);
        // Drop the "; wv" that marks us as an embedded WebView.
        String ua = s.getUserAgentString().replace("; wv", "").replace(" wv)", ")");
        // After the wv marker is removed, this appended token is what identifies requests as
        // coming from the app.
        s.setUserAgentString(ua + " C1App/2.6.12");
        s.setLoadWithOverviewMode(true);

        // The WebView keeps cookies, including third-party ones, so site and sign-in cookies
        // survive between loads.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // A new window's first navigation is loaded in the main view instead, when the
                // main view's own client keeps it in the app; any other address goes out.
                WebView child = new WebView(view.getContext());
                // The child view is never shown. Its only job is to catch the new window's first
                // URL. It asks the main client, and a false answer means the address stays in the
                // app, so the main view loads it. A true answer means the main client has already
                // handed the address to an external app.
                child.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                        if (!web.getWebViewClient().shouldOverrideUrlLoading(web, r)) web.loadUrl(r.getUrl().toString());
                        return true;
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(child);
                // Returns the child to the WebView that asked for the window. Without this the
                // new-window request is never completed.
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int p) {
                bar.setProgress(p);
                // The bar hides at 100 percent and reappears for any lower value, including a new
                // load that starts at 0.
                bar.setVisibility(p >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                                             FileChooserParams params) {
                // A chooser that is already open is cancelled with null first. A callback left
                // unanswered would keep the page's earlier file input waiting.
                if (filePicker != null) filePicker.onReceiveValue(null);
                filePicker = cb;
                try {
                    Intent i = params.createIntent();
                    // OPENABLE limits the picker to content the resolver can open as a stream,
                    // which the WebView needs to read the chosen file.
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(Intent.createChooser(i, "เลือกรูปสลิป"), REQ_FILE);
                } catch (Exception e) {
                    filePicker = null;
                    Toast.makeText(C1WebActivity.this, "เปิดคลังรูปไม่สำเร็จ ลองใหม่อีกครั้ง",
                            Toast.LENGTH_LONG).show();
                    // Returning false reports that no chooser was shown, so the WebView does not
                    // wait on the cleared callback.
                    return false;
                }
                return true;
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The session is written first: applyPendingSession reloads HOME afterwards, and
                // this same handler runs again on that load. The download hook and modal scripts
                // check a flag in the page, so running them again on one page does nothing.
                applyPendingSession(url);
                grabToken();
                hookDownloadLinks();
                installModal();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Shows the bar as soon as a load starts, before the first progress callback.
                bar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Addresses without a host, such as mailto: or tel:, become "" and are never in
                // the app, so they go to an external app.
                String host = u.getHost() == null ? "" : u.getHost();
                // Suffix match: "accounts.google.com" stays in the WebView, while "notgoogle.com"
                // does not match and is opened outside.
                boolean inApp = onDomain(host, "play-portal.example")
                        || onDomain(host, "google.com") || onDomain(host, "discord.com");
                // Returning false lets the WebView load the address itself.
                if (inApp) return false;
                // Anything else: hand off to an external app
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, u));
                } catch (Exception e) {
                    // No app can open the address, so the WebView is left to try it itself.
                    return false;
                }
                return true;
            }
        });

        web.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) -> {
            // A data: URL already holds its bytes, so it is decoded and written on a background
            // thread and only the result toast returns to the main thread.
            if (url.startsWith("data:")) {
                final String name = nameFor(contentDisposition, mimeType);
                new Thread(() -> {
                    String result = saveDataUrl(url, name);
                    ui.post(() -> Toast.makeText(C1WebActivity.this, result, Toast.LENGTH_LONG).show());
                }).start();
                return;
            }
            // Fetch it from inside the page so the request carries the page's own cookies.
            grabDownload(url, nameFor(contentDisposition, mimeType));
        });

        // The name C1App must match every script that calls back: grabToken, grabDownload,
        // hookDownloadLinks and the page's own window.C1App checks.
        web.addJavascriptInterface(new Bridge(), "C1App");

        // Push notifications need their channel registered.
        C1Push.ensureChannel(this);

        // Open a push notification's path or a billing return if we were
        // started from one, otherwise HOME.
        String openAt = pushUrl(getIntent());
        // A push path takes precedence over a billing return. If neither is present, HOME is
        // loaded.
        if (openAt == null) openAt = slipUrl(getIntent());
        web.loadUrl(openAt != null ? openAt : HOME);
        // The first poll runs POLL_MS after creation, so it comes after the first page has had
        // time to load.
        ui.postDelayed(poll, POLL_MS);

        // This runs last because applyOAuthSession needs web to be set up with its clients.
        takeAuthIntent(getIntent());
    }

    /** True when host is the domain itself or one of its subdomains. */
    private static boolean onDomain(String host, String domain) {
        // Lower-cased with Locale.ROOT so the comparison does not depend on the device language,
        // where Turkish rules would change how "I" lower-cases.
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals(domain) || h.endsWith("." + domain);
    }

    /** Pull the API key out of whatever the page keeps it in. */
    private void grabToken() {
        // Searches in a fixed order, and the first match wins: raw localStorage values, then the
        // top-level properties of localStorage values that parse as JSON, then raw sessionStorage
        // values, then cookie values after URL-decoding. A match is passed to C1App.token. The '1'
        // or '0' result is ignored because the callback is null.
        String js =
                "(function(){"
                // value is accepted only if it is a JWT (starts with eyJ)
                + "var pick=function(v){return typeof v==='string'&&v.indexOf('eyJ')===0?v:null;};"
                + "var out=null,i,k,v;"
                // 1) every localStorage key, not just known names
                + "try{for(i=0;i<localStorage.length;i++){k=localStorage.key(i);v=localStorage.getItem(k);"
                + "if(pick(v)){out=v;break;}"
                + "try{var o=JSON.parse(v);for(var p in o){if(pick(o[p])){out=o[p];break;}}}catch(e){}"
                + "if(out)break;}}catch(e){}"
                // 2) sessionStorage
                + "if(!out){try{for(i=0;i<sessionStorage.length;i++){v=sessionStorage.getItem(sessionStorage.key(i));"
                + "if(pick(v)){out=v;break;}}}catch(e){}}"
                // 3) cookies
                + "if(!out){var cs=document.cookie.split(';');for(i=0;i<cs.length;i++){var c=cs[i].split('=');"
                + "if(c.length>1&&pick(decodeURIComponent(c[1].trim()))){out=decodeURIComponent(c[1].trim());break;}}}"
                + "if(out&&window.C1App)C1App.token(out);"
                + "return out?'1':'0';})()";
        // Asynchronous. The token reaches api through Bridge.token on a WebView thread some time
        // after this returns.
        web.evaluateJavascript(js, null);
    }

    @SuppressLint("JavascriptInterface,AddJavascriptInterface")
    private class Bridge {
        @JavascriptInterface
        public boolean isApp() {
            // The page calls this to tell the app apart from a browser. In a plain browser C1App
            // does not exist.
            return true;
        }

        /** The page found its own token in localStorage and handed it to us. */
        @JavascriptInterface
        public void token(String value) {
            // Values shorter than 20 characters are ignored. The token is stored only when it
            // changes, but push registration below runs on every call.
            if (value == null || value.length() < 20) return;
            if (!value.equals(api.getToken())) {
                api.setToken(value);
            }
            // The notification prompt is shown at most once per activity instance, and pushAsked
            // is never reset.
            if (!pushAsked) {
                pushAsked = true;
                ui.post(() -> C1Push.askIfNeeded(C1WebActivity.this));
            }
            // Register with every token the page hands over.
            C1Push.register(C1WebActivity.this, value);
        }

        /** Remember whether streams should carry the mic. */
        @JavascriptInterface
        public void setMic(boolean on) {
            // Saved under the c1_app preferences. micEnabled reads it back with a default of true,
            // and startConnect passes it to the stream.
            getSharedPreferences("c1_app", MODE_PRIVATE).edit()
                    .putBoolean("mic_on", on).apply();
        }

        @JavascriptInterface
        public boolean micOn() {
            // Reports the saved preference, which is not the same as whether the RECORD_AUDIO
            // permission is granted.
            return micEnabled();
        }

        /**
         * Self-test the mic against the current machine, bringing the network
         * up first if needed. Returns the JSON that C1Mic builds.
         */
        @JavascriptInterface
        public String testMic() {
            // Blocks the calling WebView thread while ensureNet waits up to about 15 seconds and
            // the self-test records. Every outcome is returned as the JSON string C1Mic.json
            // builds.
            try {
                if (!C1Mic.hasPermission(C1WebActivity.this)) {
                    // The permission dialog is posted to the main thread. The page gets a message
                    // asking for another try, and onRequestPermissionsResult raises c1-mic-changed
                    // once the user answers.
                    askMic();
                    return C1Mic.json(false, "กดอนุญาตให้แอปใช้ไมค์ก่อน แล้วกดทดสอบอีกครั้ง");
                }
                // the machine from the last poll
                JSONObject cur = machine;
                // Taken from the last successful poll. With no poll yet, or no machine booked, the
                // address is empty and the test stops here.
                String address = cur != null ? cur.optString("address", "") : "";
                if (address.isEmpty()) {
                    return C1Mic.json(false, "ยังไม่มีเครื่อง — กดเช่าก่อน");
                }
                // A non-null result is a message to show, covering missing VPN consent, a failed
                // connect or a route that never came up.
                String netMsg = ensureNet();
                if (netMsg != null) {
                    return C1Mic.json(false, netMsg);
                }
                C1WebActivity.this.ui.post(() -> Toast.makeText(C1WebActivity.this,
                        "พูดใส่ไมค์สัก 2-3 วินาที...", Toast.LENGTH_SHORT).show());
                return C1Mic.selfTest(C1WebActivity.this, address);
            } catch (Exception e) {
                // Any exception in the steps above becomes a generic failure JSON, so the page
                // always gets an answer.
                return C1Mic.json(false, "ทดสอบไม่สำเร็จ");
            }
        }

        @JavascriptInterface
        public void openSettings() {
            // Posted so the activity starts from the main thread, not the bridge thread.
            ui.post(() -> startActivity(new Intent(C1WebActivity.this, StreamSettings.class)));
        }

        @JavascriptInterface
        public void openApp() {
            // Opens the same StreamSettings screen as openSettings.
            openSettings();
        }

        @JavascriptInterface
        public void connect(String machineId, String address, String app) {
            // fall back to what the server last reported if the page sent nothing
            JSONObject m = machine;
            // The fallback applies only when the page sends no machine id. All three values then
            // come from the polled machine, replacing any address or app the page did send.
            if ((machineId == null || machineId.isEmpty()) && m != null) {
                machineId = m.optString("id", "");
                address = m.optString("address", "");
                app = m.optString("app", "Desktop");
            }
            // Both an id and an address are required. Otherwise the call returns quietly with no
            // feedback to the page.
            if (machineId == null || machineId.isEmpty() || address == null || address.isEmpty()) {
                return;
            }
            // An empty or missing app name becomes "Desktop", the same default as the polled
            // machine.
            if (app == null || app.isEmpty()) app = "Desktop";
            final String id = machineId, host = address, name = app;
            // Posted to the main thread so the connecting flag is only read and written there.
            ui.post(() -> C1WebActivity.this.startConnect(id, host, name));
        }

        @JavascriptInterface
        /**
         * Social login in the external browser, bound to a PKCE challenge or a nonce.
         */
        public void oauthLogin(String provider) {
            // Only the exact strings "discord" and "google" are accepted. Anything else, including
            // null, ends the call.
            String clean = "discord".equals(provider) ? "discord"
                    : ("google".equals(provider) ? "google" : "");
            if (clean.isEmpty()) return;
            ui.post(() -> startOAuth(clean));
        }

        /** Save a data: URL the page read out for us, and show the result. */
        @JavascriptInterface
        public void saveFile(String dataUrl, String name) {
            // Decodes and writes on the calling WebView thread and posts only the toast. The
            // page's data URL reaches this point from grabDownload or hookDownloadLinks.
            String result = saveDataUrl(dataUrl, name);
            ui.post(() -> Toast.makeText(C1WebActivity.this, result, Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Returns a user-facing message in every case, never throws. For example,
     * "data:image/jpeg;base64,AAAA" with no name gives mime "image/jpeg" and a name like
     * "c1-<millis>.jpg".
     */
    private String saveDataUrl(String dataUrl, String name) {
        try {
            if (dataUrl == null || !dataUrl.startsWith("data:")) {
                return "บันทึกไม่สำเร็จ — ไฟล์ไม่ถูกต้อง";
            }
            int comma = dataUrl.indexOf(',');
            if (comma < 0) return "บันทึกไม่สำเร็จ — ไฟล์ไม่ถูกต้อง";
            // Offset 5 skips the "data:" prefix. The meta part ends at the first comma.
            String meta = dataUrl.substring(5, comma);   // e.g. "image/png;base64"
            String mime = meta.split(";")[0];
            // "data:;base64,..." gives an empty mime, which falls back to image/png.
            if (mime.isEmpty()) mime = "image/png";
            String b64 = dataUrl.substring(comma + 1);
            // An invalid payload makes Base64.decode throw IllegalArgumentException, which the
            // catch below turns into a failure message.
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            String filename = name == null || name.isEmpty()
                    ? "c1-" + System.currentTimeMillis() + (mime.contains("jpeg") ? ".jpg" : ".png")
                    : name;
            return writeToGallery(bytes, filename, mime);
        } catch (Exception e) {
            return "บันทึกไม่สำเร็จ — " + e.getMessage();
        }
    }

    /** Files land under their own album, not as loose downloads. */
    private String writeToGallery(byte[] bytes, String filename, String mime) throws java.io.IOException {
        // From Android Q on, the image goes through MediaStore into Pictures/<album>, with no
        // storage permission needed. Older versions write the file directly and need
        // WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            v.put(MediaStore.Images.Media.MIME_TYPE, mime);
            v.put("relative_path", Environment.DIRECTORY_PICTURES + File.separator + "Play Portal");
            // IS_PENDING set to 1 keeps the new entry hidden from other apps until the bytes are
            // written and the flag is cleared below.
            v.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            // insert returns null when the store refuses the row. Nothing has been written at that
            // point.
            if (uri == null) return "บันทึกไม่สำเร็จ — เปิดคลังภาพไม่ได้";
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                out.write(bytes);
            }
            // Cleared first so the update below changes only IS_PENDING and does not re-send the
            // name, type and path.
            v.clear();
            v.put(MediaStore.Images.Media.IS_PENDING, 0);
            getContentResolver().update(uri, v, null, null);
            return "บันทึกลงคลังภาพแล้ว (อัลบั้ม " + "Play Portal" + ")";
        }

        // Without the permission, the request is posted to the main thread and nothing is saved.
        // The user has to save again after granting it.
        if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ui.post(() -> requestPermissions(
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_SAVE));
            return "กดอนุญาตให้แอปบันทึกรูป แล้วกดบันทึกอีกครั้ง";
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Play Portal");
        // mkdirs runs only when the folder is missing. If it fails the save stops with a message.
        if (!dir.exists() && !dir.mkdirs()) return "บันทึกไม่สำเร็จ — สร้างโฟลเดอร์ไม่ได้";
        // getName keeps only the last path element. A page-supplied name like "../x/a.png" becomes
        // "a.png", so the file stays in the album folder.
        File f = new File(dir, new File(filename).getName());
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        // The scan makes the new file appear in gallery apps on these older versions. The null
        // callback means completion is not awaited.
        android.media.MediaScannerConnection.scanFile(this,
                new String[]{f.getAbsolutePath()}, new String[]{mime}, null);
        return "บันทึกลงคลังภาพแล้ว (อัลบั้ม " + "Play Portal" + ")";
    }

    /**
     * For example, 'attachment; filename="slip.png"' finds "filename=", skips its 9 characters,
     * strips the quotes and returns "slip.png". With no usable name, a name is built from the mime
     * type and the current time.
     */
    private String nameFor(String contentDisposition, String mimeType) {
        if (contentDisposition != null) {
            int i = contentDisposition.indexOf("filename=");
            if (i >= 0) {
                String n = contentDisposition.substring(i + 9).replace("\"", "").trim();
                if (!n.isEmpty()) return n;
            }
        }
        // Only a jpeg mime gets .jpg. Every other type, and null, is named .png.
        String ext = (mimeType != null && mimeType.contains("jpeg")) ? ".jpg" : ".png";
        return "c1-" + System.currentTimeMillis() + ext;
    }

    /**
     * Starts at most one C1ConnectActivity until onResume clears connecting. A second tap while
     * the first launch is pending does nothing.
     */
    private void startConnect(String machineId, String address, String app) {
        if (connecting) return;
        connecting = true;
        Intent i = new Intent(this, C1ConnectActivity.class);
        // These extra keys are what C1ConnectActivity reads. The mic flag is the saved page
        // preference at launch time.
        i.putExtra("c1.machine_id", machineId);
        i.putExtra("c1.address", address);
        i.putExtra("c1.app_name", app);
        i.putExtra("c1.mic", micEnabled());
        startActivity(i);
    }

    /**
     * Login page opened in the external browser, and loaded in the WebView when a session arrives
     * while it is off the site.
     */
    private static final String LOGIN = SITE + "/login";
    /**
     * Scheme shared by OAuth callbacks and billing returns. slipUrl takes only the billing host,
     * and takeAuthIntent takes any c1cloud intent that carries a fragment.
     */
    private static final String AUTH_SCHEME = "c1cloud";
    /**
     * Set by applyOAuthSession and consumed once by applyPendingSession on the next site page to
     * finish loading.
     */
    private String pendingSession;   // the session JSON waiting to be written into localStorage

    /**
     * Register a PKCE device with the backend when possible (falling back to a
     * plain nonce), then open /login in the external browser.
     */
    private void startOAuth(String provider) {
        // Runs on a worker thread because registerDevice is a network call. Only the browser
        // launch returns to the main thread.
        new Thread(() -> {
            String verifier = pkceVerifier();
            String challenge = pkceChallenge(verifier);
            // With a challenge and a device id from the backend, the challenge doubles as the
            // nonce and the verifier is kept. Otherwise a random nonce is used and the stored
            // verifier is empty, which later rules out the code-exchange path.
            String device = challenge == null ? null : api.registerDevice(provider, challenge);
            String nonce = device != null ? challenge : newNonce();
            // Kept in preferences, not in fields, so the values survive the activity or process
            // being lost while the browser is in front. takeAuthIntent reads them once and removes
            // them.
            getSharedPreferences("c1_app", MODE_PRIVATE).edit()
                    .putString("oauth_nonce", nonce)
                    .putString("oauth_verifier", device == null ? "" : verifier).apply();
            Uri.Builder url = Uri.parse(LOGIN).buildUpon()
                    .appendQueryParameter("app_scheme", "c1cloud")
                    .appendQueryParameter("app_nonce", nonce)
                    .appendQueryParameter("app_oauth", provider);
            // app_device is added only on the PKCE path. The backend's callback decides which
            // fragment keys come back.
            if (device != null) url.appendQueryParameter("app_device", device);
            Uri target = url.build();
            runOnUiThread(() -> openOAuthBrowser(target));
        }).start();
    }

    private void openOAuthBrowser(Uri target) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, target);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK opens the browser in its own task, outside this activity's back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            // With no browser to handle the intent, the login page is loaded inside the WebView.
            web.loadUrl(target.toString());
        }
    }

    private String newNonce() {
        // 16 random bytes, each formatted as two hex digits, give a 32-character nonce. A byte of
        // -1 prints as "ff" because Formatter treats bytes as unsigned for %x.
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder(32);
        for (byte x : b) s.append(String.format(Locale.US, "%02x", x));
        return s.toString();
    }

    /** 32 random bytes, base64url without padding. */
    private String pkceVerifier() {
        byte[] entropy = new byte[32];
        new SecureRandom().nextBytes(entropy);
        // 32 bytes encode to 43 base64url characters with no padding or line breaks.
        return Base64.encodeToString(entropy,
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private String pkceChallenge(String verifier) {
        try {
            // The challenge is the base64url SHA-256 of the verifier's ASCII bytes. A null return
            // makes startOAuth skip device registration and use a plain nonce.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.encodeToString(digest,
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Handles c1cloud: callbacks from onCreate and onNewIntent. A callback carries either a code
     * to exchange with the stored verifier, or access and refresh tokens directly. In both cases
     * its nonce must equal the stored one.
     */
    private void takeAuthIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri u = intent.getData();
        if (u == null || !AUTH_SCHEME.equals(u.getScheme())) return;
        intent.setData(null);   // one auth callback, never an accidental replay
        // Split on & before each value is decoded, so an encoded & or = inside a value does not
        // break the pairs. For example, "access_token=a%3Db&nonce=xyz" gives a token of "a=b".
        String fragment = u.getEncodedFragment();
        if (fragment == null || fragment.isEmpty()) return;
        String token = "", refreshToken = "", phone = "", name = "", nonce = "";
        String exchangeCode = "";
        for (String pair : fragment.split("&")) {
            int k = pair.indexOf('=');
            // Pairs without '=' or with an empty key are skipped. An unknown key is read but
            // ignored.
            if (k <= 0) continue;
            String key = pair.substring(0, k);
            String value = decode(pair.substring(k + 1));
            if ("access_token".equals(key)) token = value;
            else if ("refresh_token".equals(key)) refreshToken = value;
            else if ("nonce".equals(key)) nonce = value;
            else if ("phone".equals(key)) phone = value;
            else if ("username".equals(key)) name = value;
            else if ("code".equals(key)) exchangeCode = value;
        }
        android.content.SharedPreferences prefs = getSharedPreferences("c1_app", MODE_PRIVATE);
        String expected = prefs.getString("oauth_nonce", "");
        String verifier = prefs.getString("oauth_verifier", "");
        // Both values are removed before any check. The first callback uses up the stored attempt
        // whether it succeeds or not, and a second callback finds empty values and is rejected.
        prefs.edit().remove("oauth_nonce").remove("oauth_verifier").apply();
        // The code path needs a code, a stored verifier from the PKCE branch of startOAuth, and a
        // matching nonce. If any of these is missing, the fragment's direct tokens are checked
        // below.
        if (!exchangeCode.isEmpty() && !verifier.isEmpty()
                && !expected.isEmpty() && expected.equals(nonce)) {
            final String code = exchangeCode;
            new Thread(() -> {
                // Network call off the main thread. The tokens are read from data.tokens and the
                // user from data.user, and missing parts become empty strings.
                C1Api.Result result = api.exchangeOAuthCode(code, verifier);
                JSONObject data = result.ok() && result.body != null
                        ? result.body.optJSONObject("data") : null;
                JSONObject tokens = data == null ? null : data.optJSONObject("tokens");
                JSONObject user = data == null ? null : data.optJSONObject("user");
                String access = tokens == null ? "" : tokens.optString("access_token", "");
                String refresh = tokens == null ? "" : tokens.optString("refresh_token", "");
                String returnedPhone = user == null ? "" : user.optString("phone", "");
                String returnedName = user == null ? "" : user.optString("name", "");
                runOnUiThread(() -> {
                    // Both tokens are required. Without either one, a toast is shown and nothing
                    // is stored.
                    if (access.isEmpty() || refresh.isEmpty()) {
                        Toast.makeText(C1WebActivity.this,
                                "เข้าสู่ระบบไม่สำเร็จ — ลองกดเข้าสู่ระบบใหม่อีกครั้ง",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    applyOAuthSession(access, refresh, returnedPhone, returnedName);
                });
            }).start();
            return;
        }
        // Reject an unbound, missing, or mismatched callback.
        if (token.isEmpty() || refreshToken.isEmpty() || expected.isEmpty()
                || !expected.equals(nonce)) {
            Toast.makeText(this, "เข้าสู่ระบบไม่สำเร็จ — ลองกดเข้าสู่ระบบใหม่อีกครั้ง",
                    Toast.LENGTH_LONG).show();
            return;
        }
        applyOAuthSession(token, refreshToken, phone, name);
    }

    /**
     * Sets the native token at once, then builds the session object the site reads from
     * localStorage under c1cloud_session.
     */
    private void applyOAuthSession(String access, String refresh, String phone, String name) {
        api.setToken(access);
        JSONObject session = new JSONObject();
        try {
            session.put("phone", phone);
            if (!name.isEmpty()) session.put("username", name);
            session.put("accessToken", access);
            session.put("refreshToken", refresh);
            session.put("requiresPhoneVerification", false);
            // The login time is written as UTC with milliseconds and a literal Z, in the shape of
            // JavaScript's toISOString.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            session.put("loggedInAt", iso.format(new Date()));
        } catch (Exception e) { return; }
        // If a site page is already showing, the session is written now. Otherwise LOGIN loads and
        // onPageFinished writes it.
        pendingSession = session.toString();
        String current = web.getUrl();
        if (current != null && current.startsWith(SITE)) {
            applyPendingSession(current);
        } else {
            web.loadUrl(LOGIN);
        }
    }

    private static String decode(String v) {
        // URLDecoder also turns '+' into a space. If decoding fails, the raw text is kept.
        try { return URLDecoder.decode(v, "UTF-8"); } catch (Exception e) { return v; }
    }

    /** If a login just completed, write the session into the page's storage so it opens logged in. */
    private void applyPendingSession(String url) {
        // Writes only to pages of SITE, so the session lands in the site's own localStorage. The
        // field is cleared before the script runs, so it is written once.
        if (pendingSession == null || url == null || !url.startsWith(SITE)) return;
        final String session = pendingSession;
        pendingSession = null;
        String js = "(function(){try{localStorage.setItem('c1cloud_session'," + jsText(session)
                + ");}catch(e){}})()";
        // HOME loads in the callback, after the storage write has run, so the page starts already
        // logged in.
        web.evaluateJavascript(js, v -> web.loadUrl(HOME));
    }

    /** A JavaScript string literal from arbitrary text. */
    private String jsText(String s) {
        StringBuilder out = new StringBuilder(s.length() + 16).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                case '"':
                    out.append('\\').append(c);
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                // U+2028 and U+2029 would also be escaped by the default branch, since both are at
                // or above 0x7f.
                case '\u2028':
                    out.append("\\u2028");
                    break;
                case '\u2029':
                    out.append("\\u2029");
                    break;
                default:
                    if (c < 0x20 || c >= 0x7f) {
                        out.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.append('"').toString();
    }

    /**
     * A push notification's path on our own site as a full URL, or null when
     * the intent carries none. Only same-site paths are accepted: this value
     * comes from outside the app and must never send the WebView elsewhere.
     */
    private static String pushUrl(Intent intent) {
        String u = intent == null ? null : intent.getStringExtra("url");
        if (u == null || !u.startsWith("/") || u.startsWith("//")) return null;
        return SITE + u;
    }

    /** The billing page for a c1cloud://billing return, with its slip when it looks valid. */
    private static String slipUrl(Intent intent) {
        Uri u = intent == null ? null : intent.getData();
        if (u == null || !AUTH_SCHEME.equals(u.getScheme())) return null;
        if (!"billing".equals(u.getHost())) return null;
        String slip = u.getQueryParameter("slip");
        if (slip == null || !slip.matches("[A-Za-z0-9._:-]{1,80}")) return SITE + "/dashboard/billing";
        return SITE + "/dashboard/billing?slip=" + Uri.encode(slip);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the latest intent, not the one that first created the activity.
        setIntent(intent);
        String openAt = pushUrl(intent);
        if (openAt == null) openAt = slipUrl(intent);
        // A push path takes precedence over a billing return, as in onCreate.
        if (openAt != null && web != null) {
            web.loadUrl(openAt);
        }
        // Runs on every new intent. It returns at once unless the intent is a c1cloud ACTION_VIEW
        // with a fragment.
        takeAuthIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning here after a stream, or for any other reason, allows startConnect to run
        // again.
        connecting = false;   // back from the stream
        // Picks up a token the page may have changed while the activity was paused.
        grabToken();
        // Re-register on every open.
        C1Push.register(this, api.getToken());
    }

    @Override
    protected void onDestroy() {
        // Stops the poll from reposting itself after the activity is gone.
        ui.removeCallbacks(poll);
        // isFinishing is false during a configuration change, so the tunnel is only shut down when
        // the activity really ends.
        if (isFinishing()) {
            C1Wg.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the WebView's history first. Only with no history left does it fall
        // through to close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Notification results are handled first and stop here. They register for push only when
        // granted.
        if (requestCode == C1Push.REQ_NOTIF) {
            if (C1Push.granted(grantResults)) C1Push.register(this, api.getToken());
            return;
        }
        // Only mic results go on from here, and only once the WebView exists.
        if (requestCode != REQ_MIC || web == null) return;
        // An empty result array, as when the dialog is cancelled, counts as denied.
        boolean ok = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Toast.makeText(this, ok ? "อนุญาตไมค์แล้ว กดทดสอบไมค์ได้เลย"
                        : "ยังไม่ได้อนุญาตไมค์ — เพื่อนในเกมจะไม่ได้ยินเสียงเรา",
                Toast.LENGTH_LONG).show();
        // Tell the page the mic permission changed.
        web.evaluateJavascript(
                "try{window.dispatchEvent(new Event('c1-mic-changed'))}catch(e){}", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling passes null, so the callback is still answered and the page's input clears. A
        // new chooser can then open.
        if (requestCode == REQ_FILE) {
            if (filePicker != null) {
                // parseResult is used only on success. It reads the selected Uri from the returned
                // intent.
                Uri[] result = resultCode == RESULT_OK
                        ? WebChromeClient.FileChooserParams.parseResult(resultCode, data) : null;
                filePicker.onReceiveValue(result);
                filePicker = null;
            }
        } else if (requestCode == REQ_VPN) {
            // The VPN consent dialog from C1Wg.permissionIntent() has closed.
            Toast.makeText(this,
                    resultCode == RESULT_OK
                            ? "อนุญาต VPN แล้ว กดทดสอบไมค์ได้เลย"
                            : "ยังไม่ได้อนุญาต VPN — เชื่อมเครื่องไม่ได้",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Make the machine's network reachable, bringing up the VPN if needed.
     *
     * Returns null when we are good to go, or a Thai message to show and stop.
     */
    private String ensureNet() {
        // Runs on the bridge thread and blocks. The order is: a reachable LAN returns null at
        // once, missing VPN consent posts the dialog and returns a message, and otherwise the
        // keeper is armed, C1Wg connects and reachability is polled.
        if (api.lanReachable()) return null;
        C1Wg wg = C1Wg.get(this);
        Intent consent = wg.permissionIntent();
        if (consent != null) {
            // The consent dialog opens from the main thread. Its result comes back to
            // onActivityResult as REQ_VPN, and the user has to start the test again.
            ui.post(() -> startActivityForResult(consent, REQ_VPN));
            return "กดอนุญาตสร้าง VPN ก่อน แล้วกดทดสอบไมค์อีกครั้ง";
        }
        ui.post(() -> Toast.makeText(this, "กำลังเชื่อมเครือข่ายร้าน...", Toast.LENGTH_SHORT).show());
        C1VpnKeeper.arm(this);
        // A failed connect ends the call with a message, and the wait loop never runs.
        if (!wg.connect(api)) {
            return "เชื่อมเครือข่ายร้านไม่สำเร็จ — เช็คว่าอินเทอร์เน็ตใช้ได้";
        }
        // Give the route up to 15 seconds to come up.
        for (int i = 0; i < 15; i++) {
            // Up to 15 checks about one second apart. For example, if the route answers on the
            // third check, the call returns after about two seconds of sleeping.
            if (api.lanReachable()) return null;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with a cancel message instead of continuing to sleep.
                return "ยกเลิกการทดสอบ";
            }
        }
        return "เชื่อมเครือข่ายร้านแล้วแต่ยังยิงไม่ถึงเครื่อง — กดทดสอบอีกครั้ง";
    }

    /** Read a URL from inside the page (same origin, same cookies) and hand it over. */
    private void grabDownload(String url, String name) {
        // The request runs inside the page, so it carries the page's origin and cookies. The blob
        // is read as a data URL and passed to C1App.saveFile. URL and name are quoted with jsText,
        // and failures inside the script are dropped silently.
        String js = "(function(){try{var x=new XMLHttpRequest();x.open('GET'," + jsText(url) + ");"
                + "x.responseType='blob';x.onload=function(){var r=new FileReader();"
                + "r.onloadend=function(){C1App.saveFile(r.result," + jsText(name) + ");};"
                + "r.readAsDataURL(x.response);};x.send();}catch(e){}})()";
        // Posted to the main thread because evaluateJavascript must run on the WebView's thread.
        ui.post(() -> web.evaluateJavascript(js, null));
    }

    /**
     * Set by Bridge.token the first time it is called, so the notification prompt is asked only
     * once per activity instance.
     */
    private boolean pushAsked = false;

    /**
     * Route clicks on <a download> links through the page, so the request keeps
     * the page's cookies, then hand the bytes to the native gallery writer.
     */
    private void hookDownloadLinks() {
        // Installs one capture-phase click listener per page, guarded by window.__c1dl. It climbs
        // from a text node to its element, finds the nearest a[download], and blocks the normal
        // navigation. A data: href is saved directly, and anything else is fetched as a blob
        // first. A link without a download name is saved as "c1-qr.png".
        web.evaluateJavascript(
                "(function(){if(window.__c1dl)return;window.__c1dl=1;"
                + "document.addEventListener('click',function(e){try{"
                + "var n=e.target;while(n&&n.nodeType!==1)n=n.parentNode;"
                + "var a=n&&n.closest?n.closest('a[download]'):null;if(!a)return;"
                + "e.preventDefault();e.stopPropagation();"
                + "var nm=a.getAttribute('download')||'c1-qr.png';var h=a.href||'';"
                + "if(h.indexOf('data:')===0){C1App.saveFile(h,nm);return;}"
                + "var x=new XMLHttpRequest();x.open('GET',h);x.responseType='blob';"
                + "x.onload=function(){var r=new FileReader();"
                + "r.onloadend=function(){C1App.saveFile(r.result,nm);};"
                + "r.readAsDataURL(x.response);};x.send();"
                + "}catch(err){}},true);})()", null);
    }

    /** Bring the mic permission up front so the first test does not have to interrupt one. */
    private void askMic() {
        // Does nothing once the permission is granted. Otherwise the request is posted, and its
        // answer comes back to onRequestPermissionsResult under REQ_MIC.
        if (C1Mic.hasPermission(this)) return;
        ui.post(() -> requestPermissions(
                new String[]{android.Manifest.permission.RECORD_AUDIO}, REQ_MIC));
    }

    private boolean micEnabled() {
        // The mic is on unless the page has turned it off with setMic(false).
        return getSharedPreferences("c1_app", MODE_PRIVATE)
                .getBoolean("mic_on", true);
    }

    // ----- the booked-machine modal -----------------------------------------
    //
    // Shows the card of the machine the customer has booked as a modal over the
    // page. It can be minimised to a floating pill and restored from there.

    private static final String MODAL_JS =
            "(function(){\n"
            + "  if(window.__c1Modal) return 'already';\n"
            + "  window.__c1Modal = 1;\n"
            + "  var BD='c1-modal-backdrop', ST='c1-modal-style', X='c1-modal-close', PILL='c1-modal-pill';\n"
            + "  var minimized = false;      // customer minimised it: never pop back on our own\n"
            + "  var backAt = '';            // page the card was on, so we can go back to it\n"
            + "\n"
            + "  function style(){\n"
            + "    if(document.getElementById(ST)) return;\n"
            + "    var s=document.createElement('style'); s.id=ST;\n"
            + "    s.textContent=\n"
            + "      '#'+BD+'{position:fixed;inset:0;z-index:2147482000;background:rgba(4,7,15,.86);'\n"
            + "      +'-webkit-backdrop-filter:blur(3px);backdrop-filter:blur(3px)}'\n"
            + "      +'[data-c1-modal]{position:fixed !important;top:50% !important;left:50% !important;'\n"
            + "      +'transform:translate(-50%,-50%) !important;margin:0 !important;'\n"
            + "      +'box-sizing:border-box !important;'   /* keep padding inside the set width */\n"
            + "      +'width:min(680px,calc(100vw - 32px)) !important;'\n"
            + "      +'max-height:min(88vh,940px) !important;overflow-y:auto !important;'\n"
            + "      +'z-index:2147482001 !important;border-radius:20px !important;padding:24px !important;'\n"
            + "      +'box-shadow:0 30px 90px rgba(0,0,0,.7) !important}'\n"
            + "      +'[data-c1-modal=\"min\"]{display:none !important}'\n"
            + "      +'[data-c1-modal] button{min-height:46px}'\n"
            + "      +'body.c1-modal-open{overflow:hidden !important}'\n"
            + "      +'#'+X+',#'+PILL+'{margin:0 !important;-webkit-appearance:none;appearance:none}'\n"
            + "      +'#'+X+'{position:fixed;z-index:2147482002;width:36px;height:36px;border-radius:50%;'\n"
            + "      +'display:flex;align-items:center;justify-content:center;cursor:pointer;'\n"
            + "      +'background:#161d2e;border:1px solid rgba(255,255,255,.22);'\n"
            + "      +'box-shadow:0 6px 18px rgba(0,0,0,.55);'\n"
            + "      +'color:#c8cede;font:600 15px/1 system-ui,sans-serif}'\n"
            + "      +'#'+X+':hover{background:#222b40;color:#fff;border-color:rgba(255,255,255,.4)}'\n"
            + "      +'#'+PILL+'{position:fixed;right:20px;bottom:20px;z-index:2147482005;cursor:pointer;'\n"
            + "      +'display:flex;align-items:center;gap:10px;padding:12px 18px;border-radius:999px;'\n"
            + "      +'background:#c9a84c;color:#000;border:none;'\n"
            + "      +'font:800 14px/1 system-ui,sans-serif;'\n"
            + "      +'box-shadow:0 12px 34px rgba(0,0,0,.55),0 0 0 4px rgba(201,168,76,.18)}'\n"
            + "      +'#'+PILL+':hover{background:#dcbb5c}'\n"
            + "      +'#'+PILL+' .c1-dot{width:8px;height:8px;border-radius:50%;background:#0f7a3d;'\n"
            + "      +'box-shadow:0 0 0 3px rgba(15,122,61,.25)}';\n"
            + "    document.head.appendChild(s);\n"
            + "  }\n"
            + "\n"
            + "  // The right card holds BOTH the heading and the release button, and is the\n"
            + "  // smallest element that does -- otherwise we grab a parent wrapping the page.\n"
            + "  // The Thai it matches on is written as escapes on purpose: this script goes\n"
            + "  // through evaluateJavascript, which mangles raw Thai (see jsText above).\n"
            + "  function find(){\n"
            + "    var all=document.querySelectorAll('section,article'), best=null, i, el, txt;\n"
            + "    for(i=0;i<all.length;i++){\n"
            + "      el=all[i]; txt=el.textContent||'';\n"
            + "      if(txt.length>3000) continue;\n"
            + "      if(txt.indexOf(\"\\u0e40\\u0e04\\u0e23\\u0e37\\u0e48\\u0e2d\\u0e07\\u0e02\\u0e2d\\u0e07\\u0e04\\u0e38\\u0e13\")<0) continue;\n"
            + "      if(txt.indexOf(\"\\u0e40\\u0e25\\u0e34\\u0e01\\u0e40\\u0e25\\u0e48\\u0e19\")<0) continue;\n"
            + "      if(!best || txt.length<(best.textContent||'').length) best=el;\n"
            + "    }\n"
            + "    return best;\n"
            + "  }\n"
            + "\n"
            + "  function machineName(el){\n"
            + "    var m=(el.textContent||'').match(/PC-[0-9]+/);\n"
            + "    return m ? m[0] : \"\\u0e40\\u0e04\\u0e23\\u0e37\\u0e48\\u0e2d\\u0e07\\u0e02\\u0e2d\\u0e07\\u0e04\\u0e38\\u0e13\";\n"
            + "  }\n"
            + "\n"
            + "  function place(el){\n"
            + "    var x=document.getElementById(X);\n"
            + "    if(!x||!el) return;\n"
            + "    var r=el.getBoundingClientRect();\n"
            + "    // Sit astride the card's top-right corner, half in and half out, so it\n"
            + "    // never covers the content inside.\n"
            + "    // Measure the button instead of assuming 36px: border and font metrics\n"
            + "    // change its real size, and being 6px off looks like a mistake.\n"
            + "    var b=x.getBoundingClientRect();\n"
            + "    x.style.left=Math.round(r.right-b.width/2)+'px';\n"
            + "    x.style.top=Math.round(r.top-b.height/2)+'px';\n"
            + "  }\n"
            + "\n"
            + "  function minimize(el){\n"
            + "    minimized=true;\n"
            + "    backAt=location.pathname+location.search;\n"
            + "    sync();\n"
            + "  }\n"
            + "\n"
            + "  function restore(){\n"
            + "    minimized=false;\n"
            + "    // They wandered off to top up: the card is not on this page any more,\n"
            + "    // so send them back to where it lives before re-showing it.\n"
            + "    if(!find() && backAt && backAt!==location.pathname+location.search){\n"
            + "      location.href=backAt;\n"
            + "      return;\n"
            + "    }\n"
            + "    sync();\n"
            + "  }\n"
            + "\n"
            + "  function teardown(){\n"
            + "    ['c1-modal-backdrop','c1-modal-close','c1-modal-pill'].forEach(function(id){\n"
            + "      var n=document.getElementById(id); if(n) n.remove();\n"
            + "    });\n"
            + "    document.body.classList.remove('c1-modal-open');\n"
            + "  }\n"
            + "\n"
            + "  var timer=null;\n"
            + "  function sync(){\n"
            + "    var el=find();\n"
            + "    if(!el){                       // released, or nothing booked yet\n"
            + "      minimized=false; backAt='';\n"
            + "      teardown();\n"
            + "      return;\n"
            + "    }\n"
            + "    style();\n"
            + "    if(!el.hasAttribute('data-c1-modal')) el.setAttribute('data-c1-modal','1');\n"
            + "\n"
            + "    var bd=document.getElementById(BD), x=document.getElementById(X),\n"
            + "        pill=document.getElementById(PILL);\n"
            + "\n"
            + "    if(minimized){\n"
            + "      el.setAttribute('data-c1-modal','min');\n"
            + "      if(bd) bd.remove();\n"
            + "      if(x) x.remove();\n"
            + "      document.body.classList.remove('c1-modal-open');\n"
            + "      if(!pill){\n"
            + "        pill=document.createElement('button'); pill.id=PILL; pill.type='button';\n"
            + "        pill.innerHTML='<span class=\"c1-dot\"></span><span id=\"c1-pill-text\"></span>';\n"
            + "        pill.addEventListener('click', restore);\n"
            + "        document.body.appendChild(pill);\n"
            + "      }\n"
            + "      var txt=document.getElementById('c1-pill-text');\n"
            + "      if(txt) txt.textContent=machineName(el)+\" \\u00b7 \\u0e01\\u0e25\\u0e31\\u0e1a\\u0e40\\u0e02\\u0e49\\u0e32\\u0e40\\u0e04\\u0e23\\u0e37\\u0e48\\u0e2d\\u0e07\";\n"
            + "      return;\n"
            + "    }\n"
            + "\n"
            + "    el.setAttribute('data-c1-modal','1');\n"
            + "    if(pill) pill.remove();\n"
            + "    if(!bd){ bd=document.createElement('div'); bd.id=BD; document.body.appendChild(bd); }\n"
            + "    if(!x){\n"
            + "      x=document.createElement('button'); x.id=X; x.type='button';\n"
            + "      x.textContent='\\u2715';\n"
            + "      x.title=\"\\u0e22\\u0e48\\u0e2d\\u0e40\\u0e01\\u0e47\\u0e1a\\u0e44\\u0e27\\u0e49 \\u2014 \\u0e40\\u0e04\\u0e23\\u0e37\\u0e48\\u0e2d\\u0e07\\u0e22\\u0e31\\u0e07\\u0e08\\u0e2d\\u0e07\\u0e43\\u0e2b\\u0e49\\u0e04\\u0e38\\u0e13\\u0e2d\\u0e22\\u0e39\\u0e48\";\n"
            + "      x.addEventListener('click', function(){ minimize(el); });\n"
            + "      document.body.appendChild(x);\n"
            + "    }\n"
            + "    document.body.classList.add('c1-modal-open');\n"
            + "    place(el);\n"
            + "    // A freshly appended button has not been laid out yet, so the first measure\n"
            + "    // can come back short and leave it a few pixels off the corner. Place it\n"
            + "    // once more on the next frame, when its real size is known.\n"
            + "    requestAnimationFrame(function(){ place(el); });\n"
            + "  }\n"
            + "\n"
            + "  function schedule(){\n"
            + "    if(timer) return;\n"
            + "    timer=setTimeout(function(){ timer=null; try{ sync(); }catch(e){} }, 150);\n"
            + "  }\n"
            + "\n"
            + "  sync();\n"
            + "  // The site is a SPA: the card appears and disappears without a page load.\n"
            + "  try{ new MutationObserver(schedule).observe(document.body,{childList:true,subtree:true}); }catch(e){}\n"
            + "  window.addEventListener('resize', function(){ var el=find(); if(el && !minimized) place(el); });\n"
            + "  return 'installed';\n"
            + "})();\n";

    /** Install the modal script into the current page; it guards against running twice. */
    private void installModal() {
        // Runs after every page load. The window.__c1Modal flag makes a repeat run return at once.
        // The script picks the smallest section or article under 3000 characters that contains
        // both marker texts, fixes it in the center over a backdrop, and turns it into a pill when
        // closed. A MutationObserver re-checks 150 ms after DOM changes, since the site changes
        // content without page loads.
        web.evaluateJavascript(MODAL_JS, null);
    }

}
