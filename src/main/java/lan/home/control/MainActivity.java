/*
 * Hosts a home portal in a WebView and connects it to native features: an optional biometric lock,
 * a WireGuard tunnel run through the embedded GoBackend, camera and file uploads, downloads,
 * printing and a JavaScript bridge. onCreate builds the views in code (WebView, floating home
 * button, lock panel) and installs clients that keep homelab links in the app, track the top-frame
 * URL and show a generated offline page. It then restores saved state, opens a handed-over portal
 * link, or loads the configured base URL. Settings live in the private "hc" preferences (url, fp,
 * session, wgconf, wgid, vpnauto), which the activity and the Bridge share. Tunnel state sits in
 * static fields so it outlives an activity instance, and it is pushed to the page through
 * window.onVpnState. Activity and permission results are matched by request code to finish
 * uploads, photos and VPN consent.
 */
package lan.home.control;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wireguard.android.backend.BackendException;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;

/**
 * A single activity owns the WebView and the lifecycle-driven lock. onStop records the time,
 * onStart re-locks after RELOCK_MS, and onResume runs the update check only while unlocked.
 */
public class MainActivity extends Activity {
    // The default server address and the app name come from resources.
    private String defUrl() { return getString(R.string.default_url); }
    private String appName() { return getString(R.string.app_name); }

    /**
     * Private "hc" preferences, opened first in onCreate because baseUrl, the updater and every
     * bridge call read from them.
     */
    private SharedPreferences prefs;
    private WebView web;
    private TextView homeBtn;
    /**
     * Callback of the one pending WebView file chooser. Each path that consumes it passes a result
     * or null and then sets it to null, so it is not answered twice.
     */
    private ValueCallback<Uri[]> fileCb;
    /**
     * MediaStore entry created before the camera starts. onActivityResult hands it to the page on
     * success and deletes it otherwise.
     */
    private Uri shotUri;
    private LinearLayout lockView;
    /**
     * Created in onCreate. maybeCheck is called from onResume and unlock; check is called from the
     * bridge.
     */
    private Updater updater;
    // Current top-frame URL; the bridge methods are gated on it.
    private volatile String currentUrl = "";
    /**
     * True between lock() and unlock(). While set, the home button stays hidden, onResume skips
     * the update check and back leaves the activity.
     */
    private boolean locked = false;
    /**
     * Set while a BiometricPrompt is open and cleared in both callbacks, so the unlock button can
     * reopen the prompt only after the last one ended.
     */
    private boolean prompting = false;
    /**
     * Resolves a colour resource against the current theme, so theme-specific values apply.
     */
    private int col(int c) { return getResources().getColor(c, getTheme()); }
    private String baseUrl() {
        // A stored address on the old app.lan host is ignored in favour of the default.
        String u = prefs.getString("url", defUrl());
        return u.startsWith("http://app.lan") ? defUrl() : u;
    }
    // True when the URL is on the portal's host.
    private boolean isPortal(String url) {
        if (url == null) return false;
        Uri u = Uri.parse(url);
        Uri b = Uri.parse(baseUrl());
        // URLs without a host, such as about:blank or data: pages, give false.
        return u.getHost() != null && u.getHost().equalsIgnoreCase(b.getHost());
    }
    // Hosts that stay inside the app: the portal, the VPN domain and its
    // subdomains, .lan names, the home LAN and the VPN server address.
    private boolean isHomelab(Uri u) {
        String host = u.getHost();
        if (host == null) return false;
        host = host.toLowerCase();
        return isPortal(u.toString()) || host.equals(DOMAIN) || host.endsWith("." + DOMAIN) || host.endsWith(".lan")
            // home LAN
            || host.startsWith("192.168.0.")
            // the server's VPN-tunnel address
            || host.equals("10.8.0.1");
    }
    /**
     * Converts density-independent pixels to pixels, truncated. For example, 16 at density 2.0
     * gives 32.
     */
    private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

    // ---- fingerprint / biometric lock ----
    // Active only when enabled by the portal and signed in.

    private boolean canFingerprint() {
        // BiometricManager exists only from Android Q.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        BiometricManager bm = getSystemService(BiometricManager.class);
        if (bm == null) return false;
        // On R and later the check asks specifically for strong biometrics. Q offers only the
        // parameterless form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
        return bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private boolean lockEnabled() {
        // fp = lock enabled; session = signed into the portal on this device.
        return prefs.getBoolean("fp", false) && prefs.getBoolean("session", false) && canFingerprint();
    }

    private void lock() {
        // locked is set before the prompt opens, so updateHomeBtn and onResume already see the
        // locked state. INVISIBLE keeps the page laid out and loaded underneath.
        locked = true;
        web.setVisibility(View.INVISIBLE);  // keep state, hide the page
        homeBtn.setVisibility(View.GONE);
        lockView.setVisibility(View.VISIBLE);
        askFingerprint();
    }

    private void unlock() {
        // Clearing the flag first lets updateHomeBtn below show the button again where the current
        // URL calls for it, since lock() hid it unconditionally.
        locked = false;
        // The update check is skipped while locked, so run it now.
        if (updater != null) updater.maybeCheck(baseUrl());
        lockView.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        updateHomeBtn(currentUrl);
    }

    private void askFingerprint() {
        // Don't stack a second prompt on top of one that is already showing.
        if (prompting) return;
        // Below Q no prompt is shown. canFingerprint is false there, so lockEnabled does not lock
        // on those releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        prompting = true;
        BiometricPrompt.Builder b = new BiometricPrompt.Builder(this)
                .setTitle("Unlock " + appName()).setSubtitle("Use your fingerprint");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)   // DEVICE_CREDENTIAL is the PIN fallback
            b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        else
            b.setDeviceCredentialAllowed(true);
        // The CancellationSignal is not kept, so the user or the system ends the prompt. Callbacks
        // run on the main executor, so they can touch views directly.
        b.build().authenticate(new CancellationSignal(), getMainExecutor(),
            new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                    // prompting is cleared before unlock so a later lock() can prompt again.
                    prompting = false; unlock();
                }
                @Override public void onAuthenticationError(int code, CharSequence err) {
                    // Cancelling or dismissing the prompt also lands here, leaving the lock panel
                    // and its two buttons on screen.
                    prompting = false; /* stay locked; user can retry or use password */
                }
            });
    }

    private void usePasswordInstead() {
        // Clear the session (cookies + local flag) and fall back to the normal
        // password login. The fingerprint pref stays on.
        CookieManager.getInstance().removeAllCookies(null);
        // flush writes the cleared cookie store to storage so the sign-out survives a process
        // restart.
        CookieManager.getInstance().flush();
        prefs.edit().putBoolean("session", false).apply();
        // Unlock first so the WebView is visible again, then reload the base URL without cookies.
        unlock();
        load();
    }

    // ---- WireGuard tunnel via the embedded GoBackend ----

    private static final String TUNNEL_NAME = "HomeVPN";
    /**
     * Request code of the VpnService consent screen, distinct from FILE_REQ 7, CAM_REQ 9 and
     * SHOT_REQ 10, and matched in onActivityResult.
     */
    private static final int VPN_REQ = 8;
    /**
     * Used by isHomelab to keep its hosts in the app and by vpnSetConfig to check the endpoint.
     */
    private static final String DOMAIN = "homelab.example";   // VPN endpoint host
    /**
     * One backend per process, created lazily by backend(ctx) and shared by every activity
     * instance.
     */
    private static GoBackend backend;
    /**
     * Volatile because worker threads write it while the bridge thread reads it.
     */
    private static volatile String vpnState = "down";   // down | connecting | up
    /**
     * The newest activity, held weakly so a destroyed one can be collected. Static tunnel
     * callbacks reach the page through it.
     */
    private static WeakReference<MainActivity> current = new WeakReference<>(null);

    // Named tunnel handle; state changes are passed on to the page.
    private static final Tunnel TUNNEL = new Tunnel() {
        @Override public String getName() { return TUNNEL_NAME; }
        @Override public void onStateChange(State newState) {
            // Any state other than UP is reported to the page as "down".
            setVpnState(newState == State.UP ? "up" : "down", null);
        }
    };

    /**
     * Synchronized on the class so two threads cannot each create a backend. The application
     * context keeps the static field from holding an activity.
     */
    private static synchronized GoBackend backend(Context ctx) {
        if (backend == null) backend = new GoBackend(ctx.getApplicationContext());
        return backend;
    }

    private static void setVpnState(String s, String err) {
        if (!"error".equals(s)) vpnState = s;   // "error" is only reported, not stored
        MainActivity a = current.get();
        if (a == null) return;                       // activity gone: state survives in vpnState
        // evaluateJavascript must run on the UI thread, while this method is called from worker
        // threads and GoBackend callbacks.
        a.runOnUiThread(() -> {
            // The text goes inside a single-quoted JS literal, so backslashes and quotes are
            // stripped and newlines flattened. For example, "can't resolve\nhost" becomes "cant
            // resolve host".
            String e = err == null ? "" : err.replace("\\", "").replace("'", "").replace("\n", " ");
            // The window.onVpnState&& guard makes this a no-op on pages that do not define the
            // handler.
            a.web.evaluateJavascript(
                "window.onVpnState&&onVpnState('" + s + "','" + e + "')", null);
        });
    }

    private void vpnStart() {
        // Nothing happens without a stored config or while a tunnel is up or connecting, so
        // repeated taps start the tunnel once.
        String conf = prefs.getString("wgconf", null);
        if (conf == null) return;
        if ("up".equals(vpnState) || "connecting".equals(vpnState)) return;
        // prepare returns an intent only when the user has not yet consented. The consent result
        // comes back as VPN_REQ and calls vpnUp.
        Intent consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, VPN_REQ);
        else vpnUp();
    }

    private void vpnUp() {
        // The config is re-read because vpnUp can run later, from onActivityResult.
        final String conf = prefs.getString("wgconf", null);
        if (conf == null) return;
        // "connecting" is reported on the calling thread first. The parse and the backend call
        // then run on a new thread, off the main thread.
        setVpnState("connecting", null);
        new Thread(() -> {
            try {
                // A malformed config makes Config.parse throw, which ends in the catch below.
                Config cfg = Config.parse(new ByteArrayInputStream(
                    conf.getBytes("UTF-8")));
                Tunnel.State st = backend(MainActivity.this).setState(TUNNEL, Tunnel.State.UP, cfg);
                setVpnState(st == Tunnel.State.UP ? "up" : "down", null);
            } catch (Exception e) {
                // Set directly because setVpnState does not store "error". Without this, the state
                // would stay "connecting".
                vpnState = "down";
                String msg = e.getMessage();
                // For backend failures the reason enum's name is reported instead of the message.
                if (e instanceof BackendException)
                    msg = String.valueOf(((BackendException) e).getReason());
                // Without a message the class name is sent, for example "NullPointerException".
                setVpnState("error", msg != null ? msg : e.getClass().getSimpleName());
            }
        }).start();
    }

    private void vpnStop() {
        // With no backend created in this process, no tunnel was brought up by this code, so only
        // the flag is reset.
        if (backend == null) { vpnState = "down"; return; }
        new Thread(() -> {
            try {
                backend(MainActivity.this).setState(TUNNEL, Tunnel.State.DOWN, null);
                setVpnState("down", null);
            } catch (Exception e) {
                // The tunnel may still run, so the state is kept and only the error is reported.
                String msg = e.getMessage();
                if (e instanceof BackendException)
                    msg = String.valueOf(((BackendException) e).getReason());
                setVpnState("error", msg != null ? msg : e.getClass().getSimpleName());
            }
        }).start();
    }
    /**
     * Request codes for the file picker, the camera permission and the photo capture, matched in
     * onActivityResult and onRequestPermissionsResult.
     */
    private static final int FILE_REQ = 7, CAM_REQ = 9, SHOT_REQ = 10;
    /**
     * Page camera request parked while the runtime permission dialog is open.
     */
    private PermissionRequest pendingCam;
    /**
     * Set when a photo upload waits for the camera permission before takePhoto.
     */
    private boolean pendingShot;
    /**
     * Background time in milliseconds after which onStart re-locks.
     */
    private static final long RELOCK_MS = 30_000;
    /**
     * Zero until the first onStop, so the first onStart after creation does not re-lock.
     */
    private long stoppedAt = 0;

    private void takePhoto() {
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME,
                appName().replaceAll("[^A-Za-z0-9]", "") + "_" + System.currentTimeMillis() + ".jpg");
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + appName());
            // The row is inserted in Pictures/<app name> before the camera opens, so the capture
            // writes straight into it.
            shotUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, shotUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), SHOT_REQ);
        } catch (Exception e) {
            // Any failure, such as no camera app, answers the chooser with null so the page is not
            // left waiting.
            if (fileCb != null) { fileCb.onReceiveValue(null); fileCb = null; }
            Toast.makeText(this, "Camera not available", Toast.LENGTH_SHORT).show();
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] perm, int[] res) {
        if (code != CAM_REQ) return;
        // An empty result array, as from an interrupted dialog, counts as denied.
        boolean granted = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
        // A page camera request and a photo upload can both be waiting on CAM_REQ, so each is
        // settled here.
        if (pendingCam != null) {
            if (granted) pendingCam.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE });
            else pendingCam.deny();
            pendingCam = null;
        }
        if (pendingShot) {
            pendingShot = false;
            if (granted) takePhoto(); else if (fileCb != null) { fileCb.onReceiveValue(null); fileCb = null; }
        }
        // tell the user why the camera didn't open
        if (!granted) Toast.makeText(this, "Camera permission is needed for scanning and photos", Toast.LENGTH_LONG).show();
    }

    // Opens an https link handed over by another app, but only on the portal host.
    private boolean openLink(Intent in) {
        // Only https links on the portal host are taken. For anything else it returns false, and
        // onCreate then loads the base URL.
        Uri u = in == null ? null : in.getData();
        if (u != null && "https".equals(u.getScheme()) && isPortal(u.toString())) {
            web.loadUrl(u.toString());
            return true;
        }
        return false;
    }

    @Override protected void onNewIntent(Intent intent) {
        // A link opened while the activity exists arrives here.
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see this link.
        setIntent(intent);
        openLink(intent);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("hc", MODE_PRIVATE);
        // Needs prefs, so it comes after them.
        updater = new Updater(this, prefs);
        // Registers this instance so tunnel updates reach its page.
        current = new WeakReference<>(this);
        // A backend exists only if an earlier instance used it in this process. The flag is then
        // synced with the real tunnel, and a failed query leaves the old value.
        if (backend != null) try {
            vpnState = backend.getState(TUNNEL) == Tunnel.State.UP ? "up" : "down";
        } catch (Exception ignored) {}
        // No screenshots or recents thumbnails.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(col(R.color.bg));
        web = new WebView(this);
        // Match the page background so empty areas never flash white.
        web.setBackgroundColor(col(R.color.bg));
        // Important renderer priority, waived while the WebView isn't visible.
        web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
        root.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // "Home" escape hatch - overlaid, not replacing anything.
        homeBtn = new TextView(this);
        // A house sign, then the app name.
        homeBtn.setText("\u2302  " + appName());
        homeBtn.setTextColor(Color.WHITE);
        homeBtn.setTextSize(14);
        homeBtn.setPadding(dp(16), dp(10), dp(16), dp(10));
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(col(R.color.accent)); pill.setCornerRadius(dp(24));
        homeBtn.setBackground(pill);
        homeBtn.setElevation(dp(6));
        homeBtn.setVisibility(View.GONE);
        // Returns to the portal by reloading the base URL.
        homeBtn.setOnClickListener(v -> load());
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM | Gravity.END);
        // Sits bottom-right, 16dp from the side and 20dp from the bottom.
        hp.setMargins(0, 0, dp(16), dp(20));
        root.addView(homeBtn, hp);

        // Lock screen shown instead of the page while locked
        lockView = new LinearLayout(this);
        lockView.setOrientation(LinearLayout.VERTICAL);
        lockView.setGravity(Gravity.CENTER);
        lockView.setBackgroundColor(col(R.color.bg));
        lockView.setPadding(dp(32), dp(32), dp(32), dp(32));
        TextView lockIcon = new TextView(this);
        // The escape is the surrogate pair of a padlock emoji.
        lockIcon.setText("\ud83d\udd12"); lockIcon.setTextSize(48); lockIcon.setGravity(Gravity.CENTER);
        TextView lockTitle = new TextView(this);
        lockTitle.setText(appName() + " is locked");
        lockTitle.setTextColor(col(R.color.fg)); lockTitle.setTextSize(20);
        lockTitle.setGravity(Gravity.CENTER); lockTitle.setPadding(0, dp(12), 0, dp(24));
        TextView unlockBtn = button("Unlock with fingerprint", col(R.color.accent), Color.WHITE);
        unlockBtn.setOnClickListener(v -> askFingerprint());
        TextView pwBtn = button("Sign in with password instead", col(R.color.card), col(R.color.fg));
        pwBtn.setOnClickListener(v -> usePasswordInstead());
        lockView.addView(lockIcon);
        lockView.addView(lockTitle);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(6), 0, dp(6));
        lockView.addView(unlockBtn, lp);
        // A copy of lp gives the second button its own layout params with the same margins.
        lockView.addView(pwBtn, new LinearLayout.LayoutParams(lp));
        lockView.setVisibility(View.GONE);
        // Added last so it is drawn above the WebView and the home button.
        root.addView(lockView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(root);

        // Pad the root for system bars, keyboard and display cutouts.
        root.setOnApplyWindowInsetsListener((v, in) -> {
            int l, t, r, bo;
            // On R and later the keyboard inset is included, so the page shrinks above the IME.
            // Older releases use the system-window insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets k = in.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
                l = k.left; t = k.top; r = k.right; bo = k.bottom;
            } else {
                l = in.getSystemWindowInsetLeft(); t = in.getSystemWindowInsetTop();
                r = in.getSystemWindowInsetRight(); bo = in.getSystemWindowInsetBottom();
            }
            v.setPadding(l, t, r, bo);
            // The insets are returned unconsumed, so children still receive them.
            return in;
        });

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        // DOM and database storage let the portal keep data in the WebView.
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // No popup windows.
        s.setSupportMultipleWindows(false);
        // No file or content access from pages; uploads go via onShowFileChooser.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // Pinch zoom works without the on-screen zoom buttons.
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Honours the page's viewport and starts zoomed out to fit wide pages.
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setMediaPlaybackRequiresUserGesture(true);
        // App tag in the user agent so the server can recognise the app.
        s.setUserAgentString(s.getUserAgentString() + " HomeControlApp/3.2 " + getString(R.string.ua_tag));

        // Page JS bridge; the sensitive methods check that the portal is the top frame.
        web.addJavascriptInterface(new Bridge(), "HCApp");

        // First-party cookies only.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are refused for this WebView.
        cm.setAcceptThirdPartyCookies(web, false);

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest req) {
                boolean cam = false;
                // Only video capture is checked. Other resources in the request are not granted.
                for (String r : req.getResources()) if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) cam = true;
                // Camera only for the portal itself
                if (cam && isPortal(req.getOrigin().toString())) {
                    // With the permission already held the request is granted at once. Otherwise
                    // it waits in pendingCam for onRequestPermissionsResult.
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                        req.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE });
                    else { pendingCam = req; requestPermissions(new String[]{ Manifest.permission.CAMERA }, CAM_REQ);
                    }
                } else req.deny();
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // An older chooser still open is answered with null so WebView does not wait on
                // it.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                // Direct camera capture only for image uploads on Android Q+.
                String[] acc = p.getAcceptTypes();
                boolean image = acc != null && acc.length > 0 && acc[0] != null && acc[0].startsWith("image");
                // Needs Q or later because takePhoto uses RELATIVE_PATH. Returning true tells
                // WebView the callback will be answered later.
                if (p.isCaptureEnabled() && image && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) takePhoto();
                    else { pendingShot = true; requestPermissions(new String[]{ Manifest.permission.CAMERA }, CAM_REQ); }
                    return true;
                }
                // plain system picker (gallery, files)
                try { startActivityForResult(p.createIntent(), FILE_REQ); return true; }
                catch (Exception e) { fileCb = null; return false; }
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                String scheme = u.getScheme() == null ? "" : u.getScheme();
                // Any hc: link is consumed, and an unknown host does nothing.
                if (scheme.equals("hc")) {                       // buttons on the offline page
                    if ("retry".equals(u.getHost())) load();
                    else if ("settings".equals(u.getHost())) askUrl();
                    else if ("vpn".equals(u.getHost())) openWireGuard();
                    return true;
                }
                // Homelab http(s) stays in the app; everything else opens externally.
                if ((scheme.equals("http") || scheme.equals("https")) && isHomelab(u)) return false;
                // Everything else, such as mailto:, tel: or outside sites, goes to another app.
                openExternal(u);
                return true;
            }
            // Track the top-frame URL for the bridge gates and the home button.
            @Override public void onPageStarted(WebView v, String url, Bitmap fav) {
                // Set on page start so bridge calls made during the load are checked against the
                // new URL.
                currentUrl = url == null ? "" : url;
            }
            @Override public void doUpdateVisitedHistory(WebView v, String url, boolean reload) {
                // Also updated when the history entry changes, and the home button follows it.
                currentUrl = url == null ? "" : url;
                updateHomeBtn(url);
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Failed subresources are ignored. Only a main-frame failure replaces the page. A
                // null host is treated by showOffline as the portal.
                if (req.isForMainFrame()) showOffline(req.getUrl().getHost());
            }

            // HTTP Basic-Auth sign-in dialog
            @Override public void onReceivedHttpAuthRequest(WebView v, final HttpAuthHandler h, String host, String realm) {
                final EditText user = new EditText(MainActivity.this);
                user.setHint("Username"); user.setSingleLine(true);
                final EditText pass = new EditText(MainActivity.this);
                pass.setHint("Password"); pass.setSingleLine(true);
                // The password variation masks the typed text.
                pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                LinearLayout box = new LinearLayout(MainActivity.this);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setPadding(dp(20), dp(8), dp(20), 0);
                box.addView(user); box.addView(pass);
                // Sign in, Cancel and back-dismiss each call proceed or cancel, so the auth
                // request is not left pending.
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Sign in to " + host).setView(box)
                    .setPositiveButton("Sign in", (d, w) ->
                        h.proceed(user.getText().toString(), pass.getText().toString()))
                    .setNegativeButton("Cancel", (d, w) -> h.cancel())
                    .setOnCancelListener(d -> h.cancel()).show();
            }
        });

        // Downloads go through DownloadManager with the page's cookies; on
        // failure the link is handed to another app.
        web.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            try {
                DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
                // The page's cookies for that URL are copied because DownloadManager makes its own
                // request, and authenticated downloads would otherwise fail.
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null) r.addRequestHeader("Cookie", cookies);
                r.addRequestHeader("User-Agent", userAgent);
                // The name comes from Content-Disposition, the URL or the MIME type. It is also
                // the file name in the public Downloads folder.
                String fn = URLUtil.guessFileName(url, contentDisposition, mimeType);
                r.setTitle(fn).setMimeType(mimeType)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fn);
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
                Toast.makeText(this, "Downloading " + fn, Toast.LENGTH_SHORT).show();
            } catch (Exception e) { openExternal(Uri.parse(url)); }
        });

        // After recreation the saved back stack is restored rather than reloading.
        if (saved != null) web.restoreState(saved);
        else if (!openLink(getIntent())) load();

        // Start locked if the fingerprint lock is on
        if (lockEnabled()) lock();
    }

    /**
     * Rounded, centred label used as a button on the lock panel.
     */
    private TextView button(String label, int bg, int fg) {
        TextView b = new TextView(this);
        b.setText(label); b.setTextColor(fg); b.setTextSize(15); b.setGravity(Gravity.CENTER);
        b.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable d = new GradientDrawable(); d.setColor(bg); d.setCornerRadius(dp(12));
        b.setBackground(d);
        return b;
    }

    // --- page -> app bridge, exposed to page JS as HCApp ---
    public class Bridge {
        // performHapticFeedback is a View call, so hop to the main thread.
        @JavascriptInterface
        public void haptic() {
            // Bridge methods run on WebView's bridge thread, not the main thread. View work is
            // therefore posted with runOnUiThread, and state is read from prefs or volatile
            // fields. Calls that change state return early unless currentUrl is on the portal
            // host.
            runOnUiThread(() -> { if (web != null) web.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); });
        }

        // Installed app version, shown by the page.
        @JavascriptInterface
        public String appVersion() {
            return Updater.installedName(MainActivity.this);
        }

        // Update check requested by the page.
        @JavascriptInterface
        public void checkUpdate() {
            updater.check(true, baseUrl());
        }

        /**
         * Lets the page decide whether to offer the lock switch. It uses the same device check as
         * lockEnabled.
         */
        @JavascriptInterface
        public boolean canFingerprint() { return MainActivity.this.canFingerprint(); }

        @JavascriptInterface
        public boolean fingerprintOn() {
            // Reports the stored switch even when the device lacks biometrics.
            return prefs.getBoolean("fp", false);
        }

        @JavascriptInterface
        public void setFingerprint(boolean on) {
            if (!isPortal(currentUrl)) return;
            // Takes effect at the next lock check, in onCreate or in onStart after time in the
            // background, not immediately.
            prefs.edit().putBoolean("fp", on).apply();
        }

        // Called by the page after a successful login.
        @JavascriptInterface
        public void loggedIn() {
            if (!isPortal(currentUrl)) return;
            // Combined with fp in lockEnabled, so the lock engages only after a sign-in.
            prefs.edit().putBoolean("session", true).apply();
        }

        // Called by the page on logout: ends the session, drops the VPN config
        // and stops the tunnel.
        @JavascriptInterface
        public void loggedOut() {
            if (!isPortal(currentUrl)) return;
            // Removing wgconf and wgid makes vpnDeviceId return -1 afterwards. The stop goes
            // through the Bridge's own vpnStop, which checks the portal again and then posts the
            // activity's vpnStop.
            prefs.edit().putBoolean("session", false).remove("wgconf").remove("wgid").apply();
            runOnUiThread(Bridge.this::vpnStop);
        }

        // Prints the current page through the system print service.
        @JavascriptInterface
        public void print() {
            if (!isPortal(currentUrl)) return;
            runOnUiThread(() -> {
                PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                // The millisecond stamp gives each print job a distinct name.
                String jobName = appName() + " labels " + System.currentTimeMillis();
                pm.print(jobName, web.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
            });
        }

        // Sanitized device model, used by the page to name the VPN device.
        @JavascriptInterface
        public String deviceName() {
            return MainActivity.deviceName();
        }

        // ---- WireGuard bridge ----
        @JavascriptInterface public int vpnDeviceId() {
            // -1 whenever no config is stored, even if an id remains.
            return prefs.getString("wgconf", null) != null ? prefs.getInt("wgid", -1) : -1;
        }

        @JavascriptInterface public String vpnState() { return vpnState; }

        /**
         * Defaults to true when the key was never written.
         */
        @JavascriptInterface public boolean vpnAuto() { return prefs.getBoolean("vpnauto", true); }

        @JavascriptInterface public void setVpnAuto(boolean on) {
            if (!isPortal(currentUrl)) return;
            prefs.edit().putBoolean("vpnauto", on).apply();
        }

        // Stores a WireGuard config only if its endpoint is the home server.
        @JavascriptInterface
        public boolean vpnSetConfig(String conf, int deviceId) {
            if (!isPortal(currentUrl)) return false;
            // Both strings must appear verbatim. "Endpoint = homelab.example:51820" passes, but
            // "Endpoint=homelab.example:51820" or another port is rejected.
            if (conf == null || !conf.contains("[Interface]")
                    || !conf.contains("Endpoint = " + DOMAIN + ":51820")) return false;
            // Only stored, paired with the page's device id. Starting is a separate vpnStart call.
            prefs.edit().putString("wgconf", conf).putInt("wgid", deviceId).apply();
            return true;
        }

        @JavascriptInterface
        public void vpnStart() {
            if (!isPortal(currentUrl)) return;
            // Posted to the UI thread because the activity's vpnStart may open the consent screen.
            runOnUiThread(MainActivity.this::vpnStart);
        }

        @JavascriptInterface
        public void vpnStop() {
            if (!isPortal(currentUrl)) return;
            runOnUiThread(MainActivity.this::vpnStop);
        }

        /**
         * Reports support without checking the device.
         */
        @JavascriptInterface public boolean vpnSupported() { return true; }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        if (req == SHOT_REQ) {
            if (fileCb != null) {
                // On cancel, the empty MediaStore row from takePhoto is deleted so no blank image
                // remains in Pictures.
                if (res == RESULT_OK && shotUri != null) fileCb.onReceiveValue(new Uri[]{ shotUri });
                else { fileCb.onReceiveValue(null); if (shotUri != null) try { getContentResolver().delete(shotUri, null, null); } catch (Exception ignored) {} }
                fileCb = null;
            }
            return;
        }
        if (req == VPN_REQ) {
            // Declined consent is only reported. vpnState stays as it was.
            if (res == RESULT_OK) vpnUp();
            else setVpnState("error", "VPN permission was not given");
            return;
        }
        // Unknown codes, or a file result with no waiting callback, go to the default handling.
        if (req != FILE_REQ || fileCb == null) { super.onActivityResult(req, res, data); return; }
        // parseResult yields null on cancel, which tells the page nothing was picked.
        fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
        fileCb = null;
    }

    /**
     * baseUrl is read on each call, so a saved or reset address applies at once.
     */
    private void load() { web.loadUrl(baseUrl()); }

    // Hand a link to another app; tell the user if none can open it.
    void openExternal(Uri u) {
        try {
            // No matching app throws, and the dialog then shows the URI.
            startActivity(new Intent(Intent.ACTION_VIEW, u));
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                .setMessage("No app can open:\n" + u)
                .setPositiveButton("OK", null).show();
        }
    }

    // Launch the official WireGuard app, or its Play Store page if it isn't installed.
    private void openWireGuard() {
        final String pkg = "com.wireguard.android";
        PackageManager pm = getPackageManager();
        // A launch intent exists only when the app is installed.
        Intent launch = pm.getLaunchIntentForPackage(pkg);
        if (launch != null) { startActivity(launch); return; }
        openExternal(Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
    }

    // Device model reduced to letters, digits, space, '_' and '-', at most 18 chars.
    private static String deviceName() {
        String model = Build.MODEL == null ? "Phone" : Build.MODEL;
        String clean = model.replaceAll("[^A-Za-z0-9 _-]", "").trim();
        // Example: "Model X/2 (Lite)" becomes "Model X2 Lite". Longer names are cut to 18
        // characters.
        if (clean.length() > 18) clean = clean.substring(0, 18);
        // A model made only of removed characters falls back to "Phone".
        return clean.isEmpty() ? "Phone" : clean;
    }

    private void askUrl() {
        final EditText in = new EditText(this);
        in.setText(baseUrl()); in.setSingleLine(true);
        new AlertDialog.Builder(this)
            .setTitle("Server address")
            .setMessage("Normally " + defUrl() + " - change only if your admin tells you to.")
            .setView(in)
            .setPositiveButton("Save", (d, w) -> {
                String u = in.getText().toString().trim();
                if (!u.startsWith("http")) u = "https://" + u;
                if (!u.endsWith("/")) u += "/";
                // An app.lan address saved here is still replaced by the default in baseUrl.
                prefs.edit().putString("url", u).apply();
                load();
            })
            .setNeutralButton("Reset", (d, w) -> { prefs.edit().remove("url").apply(); load(); })
            .setNegativeButton("Cancel", null).show();
    }

    // Offline page for a failed main-frame load.
    private void showOffline(String host) {
        // The host is rebuilt into a URL for isPortal. A null host counts as the portal.
        boolean portal = host == null || isPortal("https://" + host + "/");
        String h = portal ? "Can't reach " + appName() : "Can't open " + host;
        String body =
            "<!doctype html><html><head><meta name=viewport content='width=device-width,initial-scale=1'>" +
            "<style>:root{--bg:#f5f7fa;--fg:#0f172a;--mut:#64748b;--card:#fff;--line:#e3e8ef}" +
            "@media (prefers-color-scheme:dark){:root{--bg:#0b0f17;--fg:#e6eaf2;--mut:#8b96aa;--card:#121826;--line:#252e40}}" +
            "body{margin:0;background:var(--bg);color:var(--fg);font:15px system-ui,sans-serif;display:flex;min-height:100vh;align-items:center;justify-content:center}" +
            "div{max-width:340px;padding:24px;text-align:center}h1{font-size:20px}p{color:var(--mut)}" +
            "a{display:block;margin:10px 0;padding:13px;border-radius:10px;background:" +
            String.format("#%06X", 0xFFFFFF & col(R.color.accent)) + ";color:#fff;text-decoration:none;font-weight:600}" +
            "a.s{background:var(--card);color:var(--fg);border:1px solid var(--line)}" +
            "</style></head><body><div><h1>" + h + "</h1>" +
            "<p>Check your internet connection." + (portal ? "" : "<br>This page works only at home or with the VPN switched on.") + "</p>" +
            "<a href='hc://retry'>" + (portal ? "Try again" : "Back to " + appName()) + "</a>" +
            "<a class=s href='hc://vpn'>Open WireGuard (VPN)</a>" +
            "<a class=s href='hc://settings'>Server address</a></div></body></html>";
        web.loadDataWithBaseURL("about:blank", body, "text/html", "utf-8", null);
        // Hidden because the offline page offers its own way back.
        homeBtn.setVisibility(View.GONE);
    }

    private void updateHomeBtn(String url) {
        // Home button only on http(s) pages off the portal, never while locked.
        if (url == null || !url.startsWith("http") || isPortal(url)) {
            homeBtn.setVisibility(View.GONE);
        } else {
            homeBtn.setVisibility(locked ? View.GONE : View.VISIBLE);
        }
    }

    @Override public void onBackPressed() {
        // While locked, back leaves instead of navigating the hidden page
        if (locked) super.onBackPressed();
        else if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    /**
     * Records when the activity left the screen, for the check in onStart.
     */
    @Override protected void onStop() { super.onStop(); stoppedAt = System.currentTimeMillis(); }

    @Override protected void onStart() {
        super.onStart();
        // Re-lock after more than 30s in the background.
        if (stoppedAt > 0 && !locked && lockEnabled()
                && System.currentTimeMillis() - stoppedAt > RELOCK_MS) lock();
    }

    /**
     * Flushing cookies on pause persists the session if the process is killed. web.onPause pauses
     * the page.
     */
    @Override protected void onPause() { super.onPause(); CookieManager.getInstance().flush(); web.onPause(); }
    @Override protected void onResume() {
        super.onResume(); web.onResume();
        // Update check only while unlocked
        if (!locked) updater.maybeCheck(baseUrl());
    }
    @Override protected void onDestroy() {
        // Cleared only if it still points here, so a newer instance that already registered is
        // kept.
        if (current.get() == this) current = new WeakReference<>(null);
        super.onDestroy();
    }
    /**
     * Pairs with restoreState in onCreate to keep the page history across recreation.
     */
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }
}
