/*
 * Runs as a foreground service that, every five minutes, downloads a JSON feed of notices and
 * posts a system notification for each item whose id has not been recorded before. onCreate shows
 * a quiet ongoing notification, then schedules a main-thread Runnable that first fires after 20
 * seconds; each run starts a worker thread for poll and reschedules itself. Recorded ids live in
 * the "xm_push" preferences under "ids" as one string of bar-wrapped entries, which poll reads,
 * extends and trims. Returning START_STICKY asks the system to recreate the service after it is
 * killed.
 */
package cn.zenvoria.abyss;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 后台通知：本服务轮询 notices.json，有新项就弹通知。
 */
public class NotifyService extends Service {
    private static final String FEED = "https://app-host.example/notices.json";
    private static final long INTERVAL = 5 * 60 * 1000L; // 5 分钟一次
    private Handler handler;
    private Runnable task;

    /**
     * On API 26+ startForegroundService requires the service to call startForeground shortly after
     * starting, which onCreate does; start failures are dropped.
     */
    public static void start(Context ctx) {
        try {
            Intent i = new Intent(ctx, NotifyService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Throwable t) { /* 静默 */ }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            createChannel();
            // createChannel runs first because on API 26+ the ongoing notification must be posted
            // to an existing channel.
            startForeground(9001, buildOngoing());
        } catch (Throwable t) { /* 前台失败不影响后台轮询 */ }
        // The main-looper Handler only schedules work; poll runs on a new thread because network
        // calls on the main thread throw NetworkOnMainThreadException.
        handler = new Handler(Looper.getMainLooper());
        task = new Runnable() {
            public void run() {
                new Thread(new Runnable() { public void run() { poll(); } }).start();
                // The next run is scheduled right after the thread is started, without waiting for
                // poll to finish.
                handler.postDelayed(this, INTERVAL);
            }
        };
        handler.postDelayed(task, 20 * 1000L);
    }

    @Override
    public void onDestroy() {
        // Removing the pending Runnable ends the schedule; a poll thread that is already running
        // still completes.
        handler.removeCallbacks(task);
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Minimum importance keeps the ongoing notification silent, apart from the
            // high-importance "xm_notice" channel used for notices.
            NotificationChannel ch = new NotificationChannel("xm_keepalive", "后台通知服务", NotificationManager.IMPORTANCE_MIN);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }

    private Notification buildOngoing() {
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, "xm_keepalive")
            : new Notification.Builder(this);
        b.setContentTitle("星宐西洲").setContentText("通知服务运行中，新消息第一时间提醒")
         .setSmallIcon(android.R.drawable.stat_notify_chat).setOngoing(true);
        return b.build();
    }

    private void poll() {
        try {
            // The timestamp query parameter and the no-cache header keep caches from serving an
            // old feed.
            URL url = new URL(FEED + "?t=" + System.currentTimeMillis());
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(12000); c.setReadTimeout(12000);
            c.setRequestProperty("Cache-Control", "no-cache");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096]; int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            } finally { c.disconnect(); }
            String json = new String(bo.toByteArray(), "UTF-8");
            JSONObject obj = new JSONObject(json);
            // The feed is expected to be an object with an "items" array of objects holding id,
            // title and body; without "items" the poll ends with nothing posted.
            JSONArray items = obj.optJSONArray("items");
            if (items == null) return;
            SharedPreferences sp = getSharedPreferences("xm_push", Context.MODE_PRIVATE);
            String seen = sp.getString("ids", "");
            StringBuilder fresh = new StringBuilder();
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                String id = it.optString("id", "");
                // Items without an id are skipped because they could not be recorded as seen.
                if (id.length() == 0) continue;
                // Wrapping ids in bars makes a match cover a whole id: the seen string "|12||7|"
                // contains "|7|" but not "|1|".
                if (seen.indexOf("|" + id + "|") >= 0) continue;
                if (fresh.indexOf("|" + id + "|") >= 0) continue; // 本轮内去重
                // The id is recorded after push returns, and push swallows its own failures, so an
                // id is marked seen even if its notification failed.
                push(it.optString("title", "家族通知"), it.optString("body", ""), id);
                fresh.append("|").append(id).append("|");
            }
            // Preferences are written only when at least one new id was posted.
            if (fresh.length() > 0) {
                String merged = seen + fresh.toString();
                // Keeps the newest 4000 characters and drops the oldest ids; a cut inside an entry
                // leaves a fragment such as "2|" that has no leading bar and matches no "|id|"
                // lookup.
                if (merged.length() > 4000) merged = merged.substring(merged.length() - 4000);
                sp.edit().putString("ids", merged).apply();
            }
        } catch (Throwable t) { /* 网络失败下轮再试 */ }
    }

    private void push(String title, String body, String id) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Uses the same "xm_notice" channel id as NotifyBridge.show, so both kinds of
                // notice share one channel's user settings.
                NotificationChannel ch = new NotificationChannel("xm_notice", "家族通知", NotificationManager.IMPORTANCE_HIGH);
                ch.enableVibration(true);
                nm.createNotificationChannel(ch);
            }
            // 点击通知拉回 App
            Intent open = new Intent();
            open.setClassName(this, "cn.zenvoria.abyss.MainActivity");
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The id's hash becomes the PendingIntent request code, and the notification id is
            // that code modulo 100000: a request code of 1234567 gives notification id 34567.
            int reqCode = Math.abs(id.hashCode());
            PendingIntent pi = PendingIntent.getActivity(
                this, reqCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "xm_notice")
                : new Notification.Builder(this);
            b.setContentTitle(title).setContentText(body)
             .setStyle(new Notification.BigTextStyle().bigText(body))
             .setSmallIcon(android.R.drawable.stat_notify_chat)
             .setAutoCancel(true)
             .setContentIntent(pi);
            nm.notify(reqCode % 100000, b.build());
        } catch (Throwable t) { /* 静默 */ }
    }
}
