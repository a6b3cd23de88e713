/*
 * Downloads an update package into the app cache and hands it to the system package installer,
 * falling back to opening the URL in a browser if the download fails. install shows a toast on the
 * main thread, downloads on a worker thread, then returns to the main thread through the Handler
 * to launch the installer. The file is shared through a FileProvider content URI under the AUTH
 * authority. Every run writes to the same file name, overwriting the previous download.
 */
package cn.zenvoria.abyss;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

public class XMDownloader {
    /**
     * FileProvider resolves URIs only for an authority declared by a provider of this app.
     */
    private static final String AUTH = "cn.zenvoria.abyss.android.fileprovider";

    public static void install(final Context ctx, final String url) {
        // A null context or empty URL returns without any toast or download.
        if (ctx == null || url == null || url.length() == 0) return;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() { public void run() { toast(ctx, "开始下载更新包…"); } });
        new Thread(new Runnable() {
            public void run() {
                File dir = new File(ctx.getCacheDir(), "updates");
                if (!dir.exists()) dir.mkdirs();
                File apk = new File(dir, "zenvoria-update.apk");
                try {
                    download(url, apk);
                    final Uri uri = fileUri(ctx, apk);
                    handler.post(new Runnable() { public void run() { launch(ctx, uri); } });
                } catch (final Throwable t) {
                    handler.post(new Runnable() { public void run() { toast(ctx, "下载失败，已改用浏览器下载"); } });
                    // Runs on the worker thread; startActivity from a non-UI thread works because
                    // the intent carries FLAG_ACTIVITY_NEW_TASK.
                    openUrl(ctx, url);
                }
            }
        }).start();
    }

    private static void download(String spec, File dest) throws Exception {
        URL u = new URL(spec);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(20000);
        c.setReadTimeout(60000);
        // HttpURLConnection follows redirects only within the same protocol, so an http-to-https
        // redirect arrives as a 3xx code and fails the check below.
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "ZenvoriaApp/update");
        c.connect();
        int code = c.getResponseCode();
        // Any status other than 200 throws, which sends install to the browser fallback.
        if (code != 200) throw new Exception("http " + code);
        long total = 0;
        try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); total += n; }
            out.flush();
        } finally { c.disconnect(); }
        // Bodies under 1 MiB count as failures even after a 200: a 512000-byte body throws "file
        // too small: 512000", and the written file stays in the cache.
        if (total < 1024 * 1024) throw new Exception("file too small: " + total);
    }

    /**
     * Calls FileProvider by reflection, so without androidx at runtime Class.forName throws and
     * install falls back to the browser.
     */
    private static Uri fileUri(Context ctx, File f) throws Exception {
        // 不直接引用 FileProvider，反射调用
        Class<?> fp = Class.forName("androidx.core.content.FileProvider");
        Method m = fp.getMethod("getUriForFile", Context.class, String.class, File.class);
        return (Uri) m.invoke(null, ctx, AUTH, f);
    }

    private static void launch(Context ctx, Uri uri) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the installer open the content URI, which it could not read
            // otherwise.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(i);
        } catch (Throwable t1) {
            try {
                // If the installer could not be opened and the app may not request installs, this
                // opens the settings screen for this package so the user can allow it and retry.
                if (!ctx.getPackageManager().canRequestPackageInstalls()) {
                    Intent s = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    s.setData(Uri.parse("package:" + ctx.getPackageName()));
                    s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(s);
                    toast(ctx, "请允许安装未知应用，然后回到 App 再点一次更新");
                } else {
                    toast(ctx, "打开安装失败：" + t1.getMessage());
                }
            } catch (Throwable t2) {
                toast(ctx, "打开安装失败：" + t2.getMessage());
            }
        }
    }

    public static void openUrl(Context ctx, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Throwable t) { /* 静默 */ }
    }

    /**
     * Toast failures are ignored so a message never breaks the download or install flow.
     */
    private static void toast(Context ctx, String msg) {
        try { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show(); } catch (Throwable t) { }
    }
}
