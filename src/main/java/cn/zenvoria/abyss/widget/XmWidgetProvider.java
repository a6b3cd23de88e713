/*
 * Keeps a home-screen notice widget current. Each update, enable or refresh broadcast starts a
 * background thread that downloads a JSON notice list, sorts it and pushes one rendered
 * RemoteViews to every placed instance of this provider. A failed download still renders, as an
 * empty list with an offline flag, so the widget always shows a status. After every pass the
 * thread arms a one-shot alarm that sends the refresh broadcast again, which keeps the cycle going
 * without a repeating alarm.
 */
package cn.zenvoria.abyss.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 桌面小组件（公告）
 *
 * 在子线程拉取 NOTICE_URL 的公告，显示前三条（置顶优先，其余按时间倒序），
 * 并用 AlarmManager 每 10min 自动刷新。
 */
public class XmWidgetProvider extends AppWidgetProvider {

    /**
     * The alarm and the refresh button both send this action, and onReceive refreshes only for it.
     */
    private static final String ACTION_REFRESH = "cn.zenvoria.abyss.WIDGET_REFRESH";
    private static final String NOTICE_URL = "https://widget-feed.example/notices.json";
    /**
     * 10 × 60 × 1000 = 600000 ms, counted from the end of one refresh pass to the next alarm.
     */
    private static final long INTERVAL_MS = 10L * 60L * 1000L;

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        refreshAll(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class routes the system widget broadcasts to onUpdate and onEnabled, and the
        // custom action falls through to the check below.
        super.onReceive(context, intent);
        if (intent != null && ACTION_REFRESH.equals(intent.getAction())) {
            refreshAll(context);
        }
    }

    @Override
    public void onEnabled(Context context) {
        refreshAll(context);
    }

    // ─── 刷新：拉取数据、更新全部小组件、预约下次刷新 ───
    private static void refreshAll(final Context ctx) {
        // The thread runs after the receiver call has returned, so it holds the application
        // context rather than the one passed in.
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Item> items;
                boolean offline;
                try {
                    items = fetch();
                    offline = false;
                } catch (Throwable t) {
                    items = new ArrayList<Item>();
                    offline = true;
                }
                try {
                    AppWidgetManager mgr = AppWidgetManager.getInstance(app);
                    // All instances are looked up here instead of using the ids given to onUpdate,
                    // so the alarm and button paths redraw every one of them.
                    int[] ids = mgr.getAppWidgetIds(
                            new ComponentName(app, XmWidgetProvider.class));
                    for (int id : ids) {
                        mgr.updateAppWidget(id, build(app, items, offline));
                    }
                } catch (Throwable ignore) {
                }
                // Runs whether the fetch or the redraw failed, so an offline pass still books the
                // next attempt.
                schedule(app);
            }
        }).start();
    }

    // ─── 10min 自调度（AlarmManager set，不唤醒设备）───
    private static void schedule(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent it = new Intent(ctx, XmWidgetProvider.class);
            it.setAction(ACTION_REFRESH);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // The fixed request code 1001 and FLAG_UPDATE_CURRENT give the same PendingIntent each
            // time, so set() replaces a pending alarm rather than adding one.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 1001, it, flags);
            long at = SystemClock.elapsedRealtime() + INTERVAL_MS;
            // ELAPSED_REALTIME counts from boot and does not wake the device. The alarm fires
            // once, and each refresh arms the next one.
            am.set(AlarmManager.ELAPSED_REALTIME, at, pi);
        } catch (Throwable ignore) {
        }
    }

    // ─── 数据 ───
    private static class Item {
        /**
         * The defaults keep fields non-null for cut() and for the level comparison.
         */
        String title = "", body = "", level = "";
        long ts = 0;
        boolean pinned = false;
    }

    private static List<Item> fetch() throws Exception {
        String json = httpGet(NOTICE_URL);
        List<Item> out = new ArrayList<Item>();
        // A missing items key yields an empty list, not an exception, so the widget shows the
        // no-notice message rather than offline.
        JSONArray arr = new JSONObject(json).optJSONArray("items");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Item it = new Item();
            // A missing title falls back to a fixed label. A missing ts stays 0, and fmt renders
            // that as blank.
            it.title = o.optString("title", "家族通知");
            it.body = o.optString("body", "");
            it.ts = o.optLong("ts", 0);
            it.pinned = o.optBoolean("pinned", false);
            it.level = o.optString("level", "");
            out.add(it);
        }
        // 置顶优先于普通，其余按时间倒序
        Collections.sort(out, new Comparator<Item>() {
            public int compare(Item a, Item b) {
                // Example: pinned ts=5 sorts before unpinned ts=9, and among unpinned items ts=9
                // comes before ts=5. Collections.sort is stable, so ties keep server order.
                if (a.pinned != b.pinned) return a.pinned ? -1 : 1;
                return Long.compare(b.ts, a.ts);
            }
        });
        return out;
    }

    public static String httpGet(String url) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Cache-Control", "no-cache");
            int c = conn.getResponseCode();
            // Only 200 is accepted. Any other code throws, and refreshAll turns that into the
            // offline state.
            if (c != 200) throw new Exception("http " + c);
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), "UTF-8"));
            // Lines are joined without separators.
            StringBuilder sb = new StringBuilder();
            String ln;
            while ((ln = br.readLine()) != null) sb.append(ln);
            br.close();
            return sb.toString();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ─── 工具 ───
    private static String fmt(long ts) {
        // Zero or negative timestamps show no time. Other values are treated as epoch milliseconds
        // by Date.
        if (ts <= 0) return "";
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(ts));
    }

    private static String cut(String s, int n) {
        if (s == null) return "";
        // Runs of whitespace collapse to one space before the length is checked. Example: a
        // 20-character title with n=18 becomes its first 18 characters plus an ellipsis.
        s = s.replaceAll("\\s+", " ").trim();
        return s.length() > n ? s.substring(0, n) + "…" : s;
    }

    private static int id(Context ctx, String name, String type) {
        // Resources are resolved by name at runtime. An unknown name gives 0.
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    // ─── UI：逐行数据 ───
    private static RemoteViews build(Context ctx, List<Item> items, boolean offline) {
        String pkg = ctx.getPackageName();
        RemoteViews v = new RemoteViews(pkg, id(ctx, "xm_widget", "layout"));

        // The count is the total fetched, not just the three rows shown.
        v.setTextViewText(id(ctx, "xm_widget_count", "id"),
                offline ? "离线" : items.size() + "条");

        // There are always three rows, and each row's dot, title, summary and time view ids are
        // built from its 1-based number.
        for (int i = 0; i < 3; i++) {
            int n = i + 1;
            int row = id(ctx, "xm_w_row" + n, "id");
            int dot = id(ctx, "xm_w_d" + n, "id");
            int tt = id(ctx, "xm_w_t" + n, "id");
            int sm = id(ctx, "xm_w_s" + n, "id");
            int md = id(ctx, "xm_w_m" + n, "id");
            Item it = (i < items.size()) ? items.get(i) : null;
            if (it == null) {
                // With no items, only the first row stays visible to carry the empty or offline
                // message, and later rows without an item are hidden.
                if (i == 0) {
                    v.setViewVisibility(row, View.VISIBLE);
                    v.setTextViewText(tt, offline ? "网络不可用，点 ⟳ 重试" : "暂无新通知");
                    v.setTextViewText(sm, offline ? "" : "晨曦南港 · 深渊作战台");
                    v.setTextViewText(md, "");
                    v.setTextColor(dot, Color.parseColor("#1E333A"));
                } else {
                    v.setViewVisibility(row, View.GONE);
                }
                continue;
            }
            v.setViewVisibility(row, View.VISIBLE);
            v.setTextViewText(tt, cut(it.title, 18));
            v.setTextViewText(sm, cut(it.body, 26));
            v.setTextViewText(md, fmt(it.ts));
            // warn and danger share one dot color. Every other level, including empty, gets the
            // other color.
            boolean warn = "warn".equals(it.level) || "danger".equals(it.level);
            v.setTextColor(dot, Color.parseColor(warn ? "#FF7A59" : "#2ED3C6"));
            // This overwrites the title set above, using the prefix plus a 15-character cut
            // instead of 18.
            if (it.pinned) v.setTextViewText(tt, "置顶 · " + cut(it.title, 15));
        }

        // 整卡 → 进入 App；刷新钮 → 走 ACTION_REFRESH
        try {
            Intent ri = new Intent(ctx, XmWidgetProvider.class);
            ri.setAction(ACTION_REFRESH);
            // The action is the same as the alarm's, but request code 1002 keeps this
            // PendingIntent apart from the alarm's 1001.
            PendingIntent rp = PendingIntent.getBroadcast(ctx, 1002, ri,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            v.setOnClickPendingIntent(id(ctx, "xm_widget_refresh", "id"), rp);

            Intent in = new Intent();
            // The activity is named by a string, and the root and the footer share this one
            // PendingIntent.
            in.setClassName(pkg, "cn.zenvoria.abyss.MainActivity");
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, in,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            v.setOnClickPendingIntent(id(ctx, "xm_widget_root", "id"), pi);
            v.setOnClickPendingIntent(id(ctx, "xm_widget_footer", "id"), pi);
        } catch (Throwable ignore) {
        }
        return v;
    }
}
