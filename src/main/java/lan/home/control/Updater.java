/*
 * Checks a version file on the configured server address, at most once a day on its own or
 * whenever the page asks, and offers the published app file when its code is newer than the
 * installed one. maybeCheck applies the daily gate and then calls check. check fetches and parses
 * on a new thread and hands the result to the activity's main thread, which shows a dialog or a
 * toast. The day gate is a timestamp stored in the shared preferences under the updcheck key.
 */
package lan.home.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Update check against <server address>app/version.json on the portal.
class Updater {
    /**
     * A day in milliseconds; the long suffix makes the product a long.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;
    private final MainActivity act;
    private final SharedPreferences prefs;

    Updater(MainActivity act, SharedPreferences prefs) { this.act = act; this.prefs = prefs; }

    // Installed version name, from the manifest.
    static String installedName(Context c) {
        // On failure the name is empty, so messages then show nothing after "You have".
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    private long installedCode() {
        // On failure this is 0, so any published code above 0 counts as newer.
        try { return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).getLongVersionCode(); }
        catch (Exception e) { return 0; }
    }

    // Automatic check: silent, at most once a day.
    void maybeCheck(String baseUrl) {
        long now = System.currentTimeMillis();
        // The default 0 makes the first check always run; a check 23 hours ago is skipped, one 25
        // hours ago runs.
        if (now - prefs.getLong("updcheck", 0) < DAY_MS) return;
        // The stamp is saved before the request, so a failed automatic check is not repeated until
        // a day later.
        prefs.edit().putLong("updcheck", now).apply();
        check(false, baseUrl);
    }

    // asked = the page asked for it, so "up to date" and failures are told too.
    void check(boolean asked, String baseUrl) {
        // Network work off the main thread; the answer goes back to it.
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + "app/version.json").openConnection();
                c.setConnectTimeout(10_000); c.setReadTimeout(10_000);
                // Any non-OK status ends up in the catch below, the same as a network or JSON
                // error.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + c.getResponseCode());
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] b = new byte[4096];
                    // read returns -1 at the end of the stream, which stops the loop.
                    for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                }
                JSONObject j = new JSONObject(buf.toString("UTF-8"));
                long code = j.getLong("versionCode");
                String name = j.getString("versionName");
                // The apk link is relative to the server address, or absolute.
                Uri apk = Uri.parse(new URL(new URL(baseUrl), j.getString("apk")).toString());
                act.runOnUiThread(() -> {
                    // The comparison runs on the main thread; equal codes count as up to date.
                    if (code > installedCode()) new AlertDialog.Builder(act)
                        .setTitle("Update available")
                        .setMessage("Version " + name + " is available. You have " + installedName(act) + ".")
                        .setPositiveButton("Update", (d, w) -> act.openExternal(apk))
                        .setNegativeButton("Later", null).show();
                    else if (asked) toast("Version " + installedName(act) + " is up to date");
                });
            } catch (Exception e) {
                // Failures of an automatic check are dropped without a word.
                if (asked) act.runOnUiThread(() -> toast("Update check failed"));
            }
        }).start();
    }

    private void toast(String s) { Toast.makeText(act, s, Toast.LENGTH_SHORT).show(); }
}
