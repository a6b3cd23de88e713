/*
 * Robolectric tests of NotifyBridge on the test Application or a bare Activity. They cover the
 * push token that HmsPushInit fetches, a posted notice on the xm_notice channel whose tap opens
 * MainActivity, and the request for POST_NOTIFICATIONS.
 */
package cn.zenvoria.abyss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifyBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pushTokenReachesTheBridge() {
        HmsPushInit.init(app);
        NotifyBridge bridge = new NotifyBridge(app);
        // The token arrives from a background fetch, so the test waits for it; an empty error
        // string then means the fetch reported no failure.
        Backend.await(() -> bridge.getHmsToken().length() > 0);
        assertEquals("", bridge.getHmsErr());
    }

    @Test
    public void showPostsANoticeThatOpensTheApp() {
        // The third argument becomes the notification id, which is why the notice is looked up
        // under 42.
        new NotifyBridge(app).show("集结", "今晚八点", 42);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(42);
        assertEquals("xm_notice", n.getChannelId());
        assertEquals("集结", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("今晚八点", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // A non-null result shows that the intent's MainActivity component is declared in the
        // manifest, so tapping the notice can start it.
        assertNotNull(app.getPackageManager().resolveActivity(open, 0));
    }

    @Test
    public void requestPermissionAsksForNotifications() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        new NotifyBridge(act).requestPermission();
        // Draining the main looper makes sure any work the bridge posted there has run before the
        // request is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(act).getLastRequestedPermission().requestedPermissions);
    }
}
