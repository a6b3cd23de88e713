/*
 * Robolectric tests of the home-screen widget XmWidgetProvider. place() creates one widget with
 * the xm_widget layout through the shadow AppWidgetManager and keeps its inflated view, and text()
 * finds its TextViews by resource name. The provider fetches the feed on other threads, so the
 * tests wait through Backend.await. passesEnded() checks thread stacks to tell when no pass is
 * still drawing.
 */
package cn.zenvoria.abyss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import cn.zenvoria.abyss.widget.XmWidgetProvider;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class XmWidgetProviderTest {
    private static final String FEED = "https://widget-feed.example/notices.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private View widget;

    private void place() {
        // Ids are looked up by name at run time; a misspelt name gives 0 and the lookups below
        // would fail.
        int layout = app.getResources().getIdentifier("xm_widget", "layout", app.getPackageName());
        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        int id = shadowOf(mgr).createWidget(XmWidgetProvider.class, layout);
        widget = shadowOf(mgr).getViewFor(id);
    }

    private TextView text(String name) {
        return widget.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
    }

    /** True when no thread is running the widget's code, so every pass has drawn. */
    private static boolean passesEnded() {
        // startsWith also matches the provider's nested and anonymous classes, such as
        // XmWidgetProvider$1, so their work counts as a running pass.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(XmWidgetProvider.class.getName())) return false;
            }
        }
        return true;
    }

    private String count() {
        return text("xm_widget_count").getText().toString();
    }

    @Test
    public void showsPinnedFirstThenNewestAndBooksTheNextPass() {
        // The expected "MM-dd HH:mm" strings below hold only when timestamps are formatted in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Four items, three rows. The pinned item leads although it is older than two others. 警告
        // and then 普通 follow, newest first by ts. 最旧 has the smallest ts and gets no row, yet the
        // count still reads 4条.
        Backend.serve(FEED, "{\"items\": ["
                + "{\"title\": \"最旧\", \"body\": \"四\", \"ts\": 1796108400000},"
                + "{\"title\": \"普通\", \"body\": \"三\", \"ts\": 1797365100000},"
                + "{\"title\": \"旧置顶\", \"body\": \"一\", \"ts\": 1797238800000, \"pinned\": true},"
                + "{\"title\": \"警告\", \"body\": \"二\", \"ts\": 1797409800000, \"level\": \"warn\"}]}");
        place();
        // Placing a widget runs two passes (enabled, update); the last view a pass sets is row 3's.
        Backend.await(() -> text("xm_w_d3").getCurrentTextColor() == Color.parseColor("#2ED3C6"));
        assertEquals("4条", count());
        assertEquals("置顶 · 旧置顶", text("xm_w_t1").getText().toString());
        assertEquals("12-14 09:00", text("xm_w_m1").getText().toString());
        assertEquals("警告", text("xm_w_t2").getText().toString());
        assertEquals("二", text("xm_w_s2").getText().toString());
        // A warn item's dot takes a colour distinct from the #2ED3C6 of the plain row 3.
        assertEquals(Color.parseColor("#FF7A59"), text("xm_w_d2").getCurrentTextColor());
        assertEquals("普通", text("xm_w_t3").getText().toString());
        assertEquals("12-15 20:05", text("xm_w_m3").getText().toString());

        AlarmManager am = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        Backend.await(() -> shadowOf(am).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // The test never advances the clock, so elapsedRealtime() still equals the time the alarm
        // was set: ten minutes after it.
        assertEquals(SystemClock.elapsedRealtime() + 10 * 60 * 1000, alarm.triggerAtTime);
        assertEquals("cn.zenvoria.abyss.WIDGET_REFRESH",
                shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void showsOfflineThenTheEmptyStateAfterRefresh() {
        // A 500 makes both placement passes draw the offline state: a retry hint in row 1 and 离线
        // as the count.
        Backend.serve(FEED, 500, new byte[0]);
        place();
        // Both passes have fetched and ended; a pass still drawing offline would undo the refresh.
        Backend.await(() -> Backend.hits(FEED) == 2 && passesEnded());
        assertEquals("网络不可用，点 ⟳ 重试", text("xm_w_t1").getText().toString());
        assertEquals("离线", count());

        Backend.serve(FEED, "{\"items\": []}");
        // The click fires the refresh button's pending intent, which shows up as a recorded
        // broadcast.
        text("xm_widget_refresh").performClick();
        // Robolectric records the button's explicit broadcast but hands it only to receivers
        // whose filter names the action, so the test delivers it as the system would.
        Backend.await(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("cn.zenvoria.abyss.WIDGET_REFRESH", sent.getAction());
        new XmWidgetProvider().onReceive(app, sent);
        Backend.await(() -> "暂无新通知".equals(text("xm_w_t1").getText().toString()));
        assertEquals("0条", count());
        // Two parents up from each title is its row. In the empty state only row 1 shows, holding
        // the message, and rows 2 and 3 are gone.
        assertEquals(View.VISIBLE, ((View) text("xm_w_t1").getParent().getParent()).getVisibility());
        assertEquals(View.GONE, ((View) text("xm_w_t2").getParent().getParent()).getVisibility());
        assertEquals(View.GONE, ((View) text("xm_w_t3").getParent().getParent()).getVisibility());
    }
}
