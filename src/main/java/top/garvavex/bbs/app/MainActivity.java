/*
 * Hosts the Capacitor bridge and keeps an input-method fix script from the app assets running in
 * its WebView. After the bridge loads, a replacement WebViewClient injects the script each time a
 * page finishes, then checks the window.__NS_IME_FIX__ flag. If the flag is not set, it retries a
 * limited number of times with a delay, using a main-thread Handler. Returning to the foreground
 * starts the same check again. The script text is read once and cached, and pending Handler work
 * is cleared when the activity is destroyed.
 */
package top.garvavex.bbs.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 桥接页视图宿主：在页面加载完成后注入输入法修正脚本。
 */
public class MainActivity extends BridgeActivity {

    private static final String TAG = "NanSingIME";
    private static final String IME_FIX_ASSET = "ime-fix.js";
    /**
     * Counts total attempts, not extra retries: attempts 0, 1 and 2 run, each after the previous
     * check failed and a 600 ms wait.
     */
    private static final int MAX_RETRY = 3;
    private static final long RETRY_DELAY_MS = 600L;
    /**
     * Static, so at most one toast is shown per process, even across activity recreation.
     */
    private static boolean sToastShown;

    /**
     * Stays null after a failed read, so the next call tries the asset again.
     */
    private String mScript;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 调试包开启 WebView 远程调试
        WebView.setWebContentsDebuggingEnabled(isDebuggable());
    }

    @Override
    protected void load() {
        super.load();
        // Must follow super.load(), which creates the bridge and WebView that installImeFix
        // requires.
        installImeFix();
    }

    /**
     * 覆写 WebViewClient，确保在页面加载完成时注入输入法修正。
     */
    private void installImeFix() {
        Bridge bridge = getBridge();
        if (bridge == null || bridge.getWebView() == null) {
            Log.w(TAG, "bridge 尚未就绪，跳过输入法修正注入");
            return;
        }

        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each finished page starts a fresh attempt count at 0.
                injectAndVerify(view, 0);
            }
        });
        // Capacitor 3's Bridge.setWebViewClient only keeps the client; the WebView takes it here.
        bridge.getWebView().setWebViewClient(bridge.getWebViewClient());
    }

    /**
     * 注入脚本并校验生效，必要时进行有限次重试。
     */
    private void injectAndVerify(WebView view, int attempt) {
        if (view == null) {
            return;
        }
        String script = loadImeFixScript();
        if (script == null || script.isEmpty()) {
            Log.w(TAG, "输入法修正脚本为空，跳过");
            return;
        }

        view.evaluateJavascript(script, null);
        // The result arrives JSON-encoded, so success is the text "1" in quotes and failure is "0"
        // in quotes; only the first contains the digit 1.
        view.evaluateJavascript("(window.__NS_IME_FIX__ === true) ? '1' : '0'", result -> {
            if (result != null && result.contains("1")) {
                Log.i(TAG, "输入法修正已生效（第 " + (attempt + 1) + " 次）");
                if (isDebuggable()) {
                    notifyOnce("输入法修正已启用");
                }
                return;
            }
            // Example: attempt 2 fails, 2 + 1 < 3 is false, so the error is logged and no more
            // retries are scheduled.
            if (attempt + 1 < MAX_RETRY) {
                Log.w(TAG, "第 " + (attempt + 1) + " 次注入未生效，准备重试");
                mHandler.postDelayed(() -> injectAndVerify(view, attempt + 1), RETRY_DELAY_MS);
            } else {
                Log.e(TAG, "输入法修正注入失败，已达最大重试次数");
            }
        });
    }

    private void notifyOnce(String message) {
        if (sToastShown) {
            return;
        }
        // The flag is set before posting, so repeated calls cannot queue several toasts.
        sToastShown = true;
        mHandler.post(() -> {
            try {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.w(TAG, "Toast 显示失败", e);
            }
        });
    }

    private boolean isDebuggable() {
        return (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * 读取 ime-fix.js 脚本内容（缓存）。
     */
    private String loadImeFixScript() {
        if (mScript != null) {
            return mScript;
        }
        // Any read error returns null, which injectAndVerify treats as an empty script and skips.
        try (InputStream is = getAssets().open(IME_FIX_ASSET)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            mScript = new String(bos.toByteArray(), StandardCharsets.UTF_8);
            return mScript;
        } catch (Exception e) {
            Log.e(TAG, "读取 " + IME_FIX_ASSET + " 失败", e);
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 回到前台时重新注入并校验脚本
        Bridge bridge = getBridge();
        if (bridge != null && bridge.getWebView() != null) {
            // Starts a new chain at attempt 0, independent of any retry chain already pending.
            injectAndVerify(bridge.getWebView(), 0);
        }
    }

    @Override
    public void onDestroy() {
        // Drops pending retries and toast posts so none run after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        // Back moves through the WebView history first and falls back to the inherited behavior
        // only when there is none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
