/*
 * Robolectric tests of MainActivity's start-up. Each test serves an update manifest and a
 * zero-filled package through Backend, then launches the activity. The version tests cover three
 * cases: a higher versionCode with a 1 MiB package ends in an install intent for a FileProvider
 * content URI. One byte less ends in a browser intent and a toast. An equal versionCode fetches
 * only the manifest.
 */
package cn.zenvoria.abyss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String APK = "https://app-host.example/zenvoria.apk";

    /**
     * Serving comes first because setup() runs onCreate, which starts the update check at once;
     * the manifest's url points at APK, whose body is apkBytes zero bytes.
     */
    private Activity launchWithVersion(int versionCode, int apkBytes) {
        Backend.serve(BuildConfig.UPDATE_URL,
                "{\"versionCode\": " + versionCode + ", \"url\": \"" + APK + "\"}");
        Backend.serve(APK, 200, new byte[apkBytes]);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startLoadsTheSiteWithTheBridgeAndStartsTheService() {
        Activity act = launchWithVersion(BuildConfig.VERSION_CODE, 0);
        // setContentView(web) makes the WebView the only child of the content frame.
        WebView web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(BuildConfig.ENTRY_URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(web).getJavascriptInterface("XMNotify") instanceof NotifyBridge);
        assertEquals(NotifyService.class.getName(),
                shadowOf(act).getNextStartedService().getComponent().getClassName());
        // The token is fetched off the main thread, so the test polls until it is non-empty.
        Backend.await(() -> HmsPushInit.getToken(act).length() > 0);
    }

    @Test
    public void newerVersionHandsTheDownloadToTheInstaller() throws Exception {
        Activity act = launchWithVersion(BuildConfig.VERSION_CODE + 1, 1024 * 1024);
        // peek leaves the intent queued, so the following get still returns it.
        Backend.await(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        Uri uri = i.getData();
        assertEquals("content://cn.zenvoria.abyss.android.fileprovider/updates/zenvoria-update.apk",
                uri.toString());
        File saved = new File(act.getCacheDir(), "updates/zenvoria-update.apk");
        assertEquals(1024 * 1024, saved.length());
        // Opening the URI through the content resolver goes through the FileProvider, and the
        // matching size shows that the URI resolves to the saved file.
        try (ParcelFileDescriptor fd = act.getContentResolver().openFileDescriptor(uri, "r")) {
            assertEquals(saved.length(), fd.getStatSize());
        }
    }

    @Test
    public void tooSmallPackageFallsBackToTheBrowser() {
        Activity act = launchWithVersion(BuildConfig.VERSION_CODE + 1, 1024 * 1024 - 1);
        Backend.await(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(APK, i.getDataString());
        Backend.await(() -> "下载失败，已改用浏览器下载".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sameVersionDownloadsNothing() throws Exception {
        Activity act = launchWithVersion(BuildConfig.VERSION_CODE, 1024 * 1024);
        // The manifest hit proves the check ran. The 300 ms sleep then leaves time for a package
        // request or an activity to show up before asserting that none did.
        Backend.await(() -> Backend.hits(BuildConfig.UPDATE_URL) > 0);
        Thread.sleep(300);
        assertEquals(0, Backend.hits(APK));
        assertNull(shadowOf(act).getNextStartedActivity());
    }
}
