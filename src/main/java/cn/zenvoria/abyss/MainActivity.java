/*
 * Shows the site at BuildConfig.ENTRY_URL in a full-screen WebView with JavaScript and DOM storage
 * on, and exposes a NotifyBridge to its scripts as XMNotify. It then starts push registration and
 * NotifyService, and checks for an update on a background thread.
 */
package cn.zenvoria.abyss;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import cn.zenvoria.abyss.widget.XmWidgetProvider;

/**
 * 启动页：WebView 外壳 + XMNotify 桥；拉起华为推送、后台通知服务，并检查更新。
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient()); // 站内链接留在 App 里
        // The interface is added before loadUrl, since WebView injects it only into pages loaded
        // after the call; the first page would otherwise not see XMNotify.
        web.addJavascriptInterface(new NotifyBridge(this), "XMNotify");
        setContentView(web);
        web.loadUrl(BuildConfig.ENTRY_URL);
        HmsPushInit.init(this);
        NotifyService.start(this);
        checkUpdate();
    }

    /** 子线程读版本文件，versionCode 更高才下载安装。 */
    private void checkUpdate() {
        // The fetch runs on its own thread so onCreate returns without waiting on the network.
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject v = new JSONObject(XmWidgetProvider.httpGet(BuildConfig.UPDATE_URL));
                    // Only a strictly higher versionCode installs: an equal or lower one does
                    // nothing, and a bad response, a missing key or a failed download is caught
                    // below and ignored.
                    if (v.getInt("versionCode") > BuildConfig.VERSION_CODE) {
                        XMDownloader.install(MainActivity.this, v.getString("url"));
                    }
                } catch (Throwable t) { /* 检查失败不影响使用 */ }
            }
        }).start();
    }
}
