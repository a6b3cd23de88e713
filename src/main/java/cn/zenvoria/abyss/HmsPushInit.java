/*
 * Fetches a push token on a background thread and caches it, or the reason it failed, in the
 * "xm_push" preferences file, where getToken and getErr read it back. init must run before the
 * readers return anything useful, and until its thread finishes both return an empty string. A
 * successful fetch removes any stored error, while a failure leaves an earlier token in place, so
 * both values can be non-empty at once.
 */
package cn.zenvoria.abyss;

import android.content.Context;
import android.util.Log;

import com.huawei.hms.aaid.HmsInstanceId;

/**
 * 华为推送：主动获取 HMS Token。
 */
public class HmsPushInit {
    public static final String APP_ID = "YOUR_HMS_APP_ID";

    /** 异步获取 HMS Token，结果写入 SharedPreferences。 */
    public static void init(final Context ctx) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getToken blocks while it talks to the push service, which is why this runs
                    // on its own thread instead of the caller's.
                    String token = HmsInstanceId.getInstance(ctx).getToken(APP_ID, "HCM");
                    if (token != null && token.length() > 0) {
                        Log.i("XMHMS", "token ok");
                        ctx.getSharedPreferences("xm_push", Context.MODE_PRIVATE).edit()
                                .putString("hms_token", token)
                                .remove("hms_err")
                                .apply();
                    } else {
                        save(ctx, "empty token");
                    }
                } catch (Throwable t) {
                    Log.w("XMHMS", "token err " + t);
                    // Any Throwable is stored as its string form so the web page can read the
                    // reason later through NotifyBridge.getHmsErr.
                    save(ctx, String.valueOf(t));
                }
            }
        }).start();
    }

    /**
     * Swallows its own failures because it is already called from error handling, where a second
     * exception would escape the worker thread.
     */
    private static void save(Context ctx, String err) {
        try {
            ctx.getSharedPreferences("xm_push", Context.MODE_PRIVATE).edit().putString("hms_err", err).apply();
        } catch (Throwable ignore) {}
    }

    public static String getToken(Context ctx) {
        try { return ctx.getSharedPreferences("xm_push", Context.MODE_PRIVATE).getString("hms_token", ""); }
        catch (Throwable t) { return ""; }
    }

    public static String getErr(Context ctx) {
        try { return ctx.getSharedPreferences("xm_push", Context.MODE_PRIVATE).getString("hms_err", ""); }
        catch (Throwable t) { return ""; }
    }
}
