/*
 * Exposes methods to JavaScript in a WebView that ask for notification permission, post a system
 * notification at once, and read back the push token and error cached by HmsPushInit. Every method
 * catches Throwable, so a failure is logged or returned as an empty string instead of being thrown
 * into the page. The constructor's context decides what works: requestPermission does nothing
 * unless it is an Activity.
 */
package cn.zenvoria.abyss;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * 在 App 内弹“手机原生”通知：权限 + 系统状态栏通知。
 */
public class NotifyBridge {
    private final Context ctx;

    public NotifyBridge(Context ctx) {
        this.ctx = ctx;
    }

    /** 向用户申请通知权限（Android 13+）。 */
    @JavascriptInterface
    public void requestPermission() {
        try {
            // Before API 33 posting notifications needs no runtime grant, so there is nothing to
            // ask for.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return; // 12 及以下无运行时权限
            if (!(ctx instanceof Activity)) return;
            final Activity act = (Activity) ctx;
            // JavaScript interface methods are called on a WebView background thread, and the
            // permission dialog has to be requested from the Activity's UI thread.
            act.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // 10001 is the request code handed to the Activity's permission result
                        // callback; the page gets no result from this method.
                        act.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 10001);
                    } catch (Throwable t) { Log.w("XMN", "req " + t); }
                }
            });
        } catch (Throwable t) { Log.w("XMN", "req outer " + t); }
    }

    /** 立即弹一条系统通知。 */
    @JavascriptInterface
    public void show(String title, String body, int id) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // The channel is created before each post on API 26+; re-creating an existing channel
            // id does not reset the user's settings for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel("xm_notice", "家族通知", NotificationManager.IMPORTANCE_HIGH);
                ch.enableVibration(true);
                ch.setShowBadge(true);
                nm.createNotificationChannel(ch);
            }
            // 点击通知拉回 App
            Intent open = new Intent();
            open.setClassName(ctx, "cn.zenvoria.abyss.MainActivity");
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Distinct request codes give distinct PendingIntents, so FLAG_UPDATE_CURRENT only
            // rewrites the intent of a notification with the same code.
            int reqCode = Math.abs(id);
            PendingIntent pi = PendingIntent.getActivity(
                ctx, reqCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, "xm_notice")
                : new Notification.Builder(ctx);
            b.setContentTitle(title != null ? title : "家族通知")
             .setContentText(body != null ? body : "")
             .setStyle(new Notification.BigTextStyle().bigText(body != null ? body : ""))
             .setSmallIcon(android.R.drawable.stat_notify_chat)
             .setAutoCancel(true)
             .setContentIntent(pi);
            // The notification id is the request code modulo 100000: id -123456 gives request code
            // 123456 and notification id 23456, and a later post with the same notification id
            // replaces it.
            nm.notify(reqCode % 100000, b.build());
            Log.i("XMN", "shown " + title);
        } catch (Throwable t) { Log.w("XMN", "show " + t); }
    }

    /** 华为推送 Token。 */
    @JavascriptInterface
    public String getHmsToken() {
        try {
            return HmsPushInit.getToken(ctx);
        } catch (Throwable t) { return ""; }
    }

    /** HMS Token 获取失败原因。 */
    @JavascriptInterface
    public String getHmsErr() {
        try {
            return HmsPushInit.getErr(ctx);
        } catch (Throwable t) { return ""; }
    }
}
