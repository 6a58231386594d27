/*
 * Tests what the app does for the page's media and network requests. Camera requests from the
 * portal are granted once the runtime camera permission is given, and denied otherwise. A file
 * input that asks for a captured image starts the camera with a placeholder file, while other
 * inputs open the system picker. HTTP sign-in shows a user and password dialog, and downloads go
 * to the DownloadManager with the page's cookie and user agent.
 */
package lan.home.control;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Jobs 11 to 14: camera for the page, file upload and photo, HTTP sign-in, downloads.
public class MediaTest extends AppTest {
    // What the page's request was answered with: the granted resources, or "denied".
    final List<String> answer = new ArrayList<>();

    /**
     * Builds a page request for video capture from the given origin; grant records the granted
     * resources joined by commas.
     */
    PermissionRequest camera(String origin) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{ RESOURCE_VIDEO_CAPTURE }; }
            public void grant(String[] r) { answer.add(String.join(",", r)); }
            public void deny() { answer.add("denied"); }
        };
    }

    /**
     * Checks that the last runtime request asked for the camera alone, then gives it the result
     * the system would.
     */
    void answerPermission(int result) {
        ShadowActivity.PermissionsRequest p = shadowOf(act).getLastRequestedPermission();
        assertArrayEquals(new String[]{ Manifest.permission.CAMERA }, p.requestedPermissions);
        act.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, new int[]{ result });
    }

    @Test public void portalGetsCameraAfterPermission() {
        start(null);
        sweb.getWebChromeClient().onPermissionRequest(camera(PORTAL));
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of(PermissionRequest.RESOURCE_VIDEO_CAPTURE), answer);
    }

    @Test public void cameraDeniedOffPortalOrWithoutPermission() {
        start(null);
        // An origin other than the portal is denied at once, without a permission request.
        sweb.getWebChromeClient().onPermissionRequest(camera("https://other.example"));
        assertEquals(List.of("denied"), answer);
        sweb.getWebChromeClient().onPermissionRequest(camera(PORTAL));
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("denied", "denied"), answer);
        // A refused permission denies the page's request and tells the person why with a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Camera permission is needed"));
    }

    // The page's file input; the chooser's answer lands in files.
    final List<Uri[]> files = new ArrayList<>();

    /**
     * files::add is the page's callback; the return value says whether the app handled the
     * chooser.
     */
    boolean choose(String accept, boolean capture) {
        return sweb.getWebChromeClient().onShowFileChooser(web, files::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{ accept }; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept); }
        });
    }

    @Test public void photoCaptureAnswersThePhoto() {
        start(null);
        assertTrue(choose("image/*", true));
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // Once the permission is granted, the camera is started for a result with a placeholder
        // output URI.
        ShadowActivity.IntentForResult shot = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri photo = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // No data comes back; the answer is the placeholder URI the camera wrote to.
        shadowOf(act).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{ photo }, files.get(0));
    }

    @Test public void cancelledPhotoAnswersNullAndDeletesPlaceholder() {
        // Granted up front, so the camera starts with no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start(null);
        assertTrue(choose("image/*", true));
        ShadowActivity.IntentForResult shot = shadowOf(act).getNextStartedActivityForResult();
        Uri photo = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        shadowOf(act).receiveResult(shot.intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture answers the page with null instead of an empty array.
        assertNull(files.get(0));
        // The unused placeholder is deleted through the content resolver.
        assertTrue(shadowOf(act.getContentResolver()).getDeletedUris().contains(photo));
    }

    // Robolectric's WebView has no provider to read a picker's result: this one takes its data.
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class PickerResult {
        /**
         * An OK result with data gives its one URI; any other result gives null.
         */
        @Implementation protected static Uri[] parseResult(int res, Intent data) {
            return res == Activity.RESULT_OK && data != null ? new Uri[]{ data.getData() } : null;
        }
    }

    @Config(shadows = PickerResult.class)
    @Test public void otherUploadsUseSystemPicker() {
        start(null);
        assertTrue(choose("application/pdf", false));
        ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        // A PDF input without capture opens the system picker with GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri doc = Uri.parse("content://docs/1");
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(doc));
        assertArrayEquals(new Uri[]{ doc }, files.get(0));
    }

    final List<String> auth = new ArrayList<>();

    /**
     * Starts an HTTP sign-in request and returns the dialog the app shows for it; the handler
     * records what it was told.
     */
    AlertDialog signIn() {
        client().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            public void proceed(String user, String password) { auth.add(user + ":" + password); }
            public void cancel() { auth.add("cancel"); }
        }, "homelab.example", "Portal");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void httpSignInProceedsWithUserAndPassword() {
        start(null);
        AlertDialog d = signIn();
        // The dialog's view holds the user field first and the password field second.
        ViewGroup box = (ViewGroup) shadowOf(d).getView();
        ((EditText) box.getChildAt(0)).setText("ann");
        ((EditText) box.getChildAt(1)).setText("secret");
        tap(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("ann:secret"), auth);
    }

    @Test public void httpSignInCancelAndBackCancel() {
        start(null);
        tap(signIn(), DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the dialog itself, as back does, also cancels the sign-in; idling delivers
        // the cancel.
        signIn().cancel();
        idle();
        assertEquals(List.of("cancel", "cancel"), auth);
    }

    @Test public void downloadKeepsSessionAndFailureGoesToAnotherApp() {
        start(null);
        String url = PORTAL + "files/report.pdf";
        CookieManager.getInstance().setCookie(url, "sid=42");
        // The file name in the toast comes from the content disposition.
        sweb.getDownloadListener().onDownloadStart(url, "UA/1", "attachment; filename=report.pdf", "application/pdf", 10);
        DownloadManager dm = act.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request r = shadowOf(dm).getRequest(0);
        // The stored cookie for the file's address and the page's user agent go along as request
        // headers.
        assertTrue(shadowOf(r).getRequestHeaders().containsAll(List.of(Pair.create("Cookie", "sid=42"), Pair.create("User-Agent", "UA/1"))));
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());
        // A blob: address is not sent to the DownloadManager; it is handed on as the data of a
        // started activity.
        sweb.getDownloadListener().onDownloadStart("blob:" + url, "UA/1", "", "application/pdf", 10);
        assertEquals("blob:" + url, shadowOf(act).getNextStartedActivity().getDataString());
    }
}
