/*
 * Robolectric tests of NotifyService: its ongoing foreground notice and its polling of the notices
 * feed. Time is driven by advancing the paused main looper with idleFor. Backend serves the feed,
 * and notices() reduces every xm_notice notification to a "title/body" string, so results compare
 * as sets regardless of order. The tests check the polling schedule, de-duplication by id,
 * recovery after a failed fetch and the end of polling on destroy.
 */
package cn.zenvoria.abyss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
    private static final String FEED = "https://app-host.example/notices.json";

    private static Set<String> notices() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A set collapses two notices with the same title and body into one entry, so sizes count
        // distinct texts.
        Set<String> out = new TreeSet<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if ("xm_notice".equals(n.getChannelId())) {
                out.add(n.extras.getString(Notification.EXTRA_TITLE) + "/"
                        + n.extras.getString(Notification.EXTRA_TEXT));
            }
        }
        return out;
    }

    private static void advance(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    @Test
    public void runsInTheForegroundWithAnOngoingNotice() {
        // create() runs only onCreate, so the foreground notice with id 9001 must be posted there.
        NotifyService s = Robolectric.buildService(NotifyService.class).create().get();
        assertEquals(9001, shadowOf(s).getLastForegroundNotificationId());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("xm_keepalive", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void pollsAfter20SecondsThenEvery5MinutesAndNotifiesOnlyNewIds() {
        // The first item has no id and is expected to be skipped: only 甲 and 乙 become notices.
        Backend.serve(FEED, "{\"items\": [{\"title\": \"无编号\", \"body\": \"-\"},"
                + " {\"id\": \"a\", \"title\": \"甲\", \"body\": \"一\"},"
                + " {\"id\": \"b\", \"title\": \"乙\", \"body\": \"二\"}]}");
        Robolectric.buildService(NotifyService.class).create();
        // At 19 s nothing has been fetched; one more second reaches the 20 s mark, and the fetch
        // then runs off the main thread, so the test waits for the result.
        advance(Duration.ofSeconds(19));
        assertEquals(0, Backend.hits(FEED));
        advance(Duration.ofSeconds(1));
        Backend.await(() -> notices().size() == 2);
        assertEquals(Set.of("甲/一", "乙/二"), notices());

        // A seen id is not posted again, even with new text.
        Backend.serve(FEED, "{\"items\": [{\"id\": \"a\", \"title\": \"甲改\", \"body\": \"一\"},"
                + " {\"id\": \"c\", \"title\": \"丙\", \"body\": \"三\"}]}");
        // Id a was seen, so its new title 甲改 is not posted; only c adds a notice, giving 3.
        advance(Duration.ofMinutes(5));
        Backend.await(() -> notices().size() == 3);
        assertEquals(Set.of("甲/一", "乙/二", "丙/三"), notices());
        // serve() above reset the hit count, so exactly 1 hit means the 5-minute step ran one
        // poll.
        assertEquals(1, Backend.hits(FEED));
    }

    @Test
    public void failedFetchPostsNothingAndTheNextRoundPolls() {
        // Backend sends a 500 with no body, so the first poll fails and must post nothing.
        Backend.serve(FEED, 500, new byte[0]);
        Robolectric.buildService(NotifyService.class).create();
        advance(Duration.ofSeconds(20));
        Backend.await(() -> Backend.hits(FEED) == 1);

        Backend.serve(FEED, "{\"items\": [{\"id\": \"x\", \"title\": \"恢复\", \"body\": \"ok\"}]}");
        advance(Duration.ofMinutes(5));
        Backend.await(() -> notices().size() == 1);
        assertEquals(Set.of("恢复/ok"), notices());
    }

    @Test
    public void destroyedServiceStopsPolling() throws Exception {
        Backend.serve(FEED, "{\"items\": []}");
        // Destroying right after create, then advancing 6 minutes, passes both the 20 s and 5 min
        // marks. The sleep gives any stray background fetch time to hit the server before the
        // count is checked.
        Robolectric.buildService(NotifyService.class).create().destroy();
        advance(Duration.ofMinutes(6));
        Thread.sleep(300);
        assertEquals(0, Backend.hits(FEED));
    }
}
