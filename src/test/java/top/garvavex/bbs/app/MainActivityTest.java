/*
 * Robolectric tests for MainActivity that drive it through its lifecycle and check the bridge
 * WebView, the ime-fix.js injection with its verify-and-retry loop, the debug-only toast, back
 * navigation and teardown. finishPageLoad hands the activity's real WebViewClient a recording
 * WebView, so injected scripts and their check callbacks pile up in two parallel lists. Tests
 * answer those callbacks by index, and idle advances the main looper's clock.
 */
package top.garvavex.bbs.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    /**
     * Entry i of checks is the callback passed with script i, so injections sit at even indices
     * and checks at odd ones.
     */
    private final List<String> scripts = new ArrayList<>();
    private final List<ValueCallback<String>> checks = new ArrayList<>();

    private void finishPageLoad() {
        WebView view = new WebView(controller.get()) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                scripts.add(script);
                checks.add(callback);
            }
        };
        // The client comes from the real bridge WebView, but it receives the recording view, so
        // its evaluations land in the lists.
        shadowOf(controller.get().getBridge().getWebView()).getWebViewClient().onPageFinished(view, "http://localhost/");
    }

    private static void idle(long ms) {
        // Runs only the main-looper tasks that come due within ms, which makes delays like the 600
        // ms retry exactly testable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ShadowWebView launch() {
        return shadowOf(controller.setup().get().getBridge().getWebView());
    }

    @Test
    public void launchLoadsTheAppPage() {
        assertEquals("http://localhost", launch().getLastLoadedUrl());
    }

    @Test
    public void pageLoadInjectsThenChecksAndRetriesAtMostThreeTimes() throws Exception {
        launch();
        finishPageLoad();
        assertEquals(Files.readString(Path.of("src/main/assets/ime-fix.js")), scripts.get(0));
        assertEquals("(window.__NS_IME_FIX__ === true) ? '1' : '0'", scripts.get(1));
        // A JSON-quoted "0" means the fix is missing. The retry fires at 600 ms, not 599, and adds
        // indices 2 and 3.
        checks.get(1).onReceiveValue("\"0\"");
        idle(599);
        assertEquals(2, scripts.size());
        idle(1);
        checks.get(3).onReceiveValue("\"0\"");
        idle(600);
        checks.get(5).onReceiveValue("\"0\"");
        idle(6000);
        // The first attempt and two retries give six scripts, with nothing more after three
        // failures.
        assertEquals(6, scripts.size());

        // A fresh page load starts a new cycle at indices 6 and 7, and a "1" answer schedules no
        // retry.
        finishPageLoad();
        checks.get(7).onReceiveValue("\"1\"");
        idle(6000);
        assertEquals(8, scripts.size());
    }

    @Test
    public void verifiedFixShowsTheToastOnceAndOnlyWhenDebuggable() {
        launch();
        finishPageLoad();
        checks.get(1).onReceiveValue("\"1\"");
        idle(0);
        assertEquals(0, ShadowToast.shownToastCount());

        // The first verified load, made before this flag was set, showed no toast.
        controller.get().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        finishPageLoad();
        checks.get(3).onReceiveValue("\"1\"");
        finishPageLoad();
        checks.get(5).onReceiveValue("\"1\"");
        idle(0);
        // Two verified loads while debuggable still yield only one toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("输入法修正已启用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeInjectsAndChecksAgain() {
        ShadowWebView webView = launch();
        ValueCallback<String> atStart = webView.getLastEvaluatedJavascriptCallback();
        controller.pause().resume();
        // setup already ran one check, so a different callback proves the resume evaluated again.
        assertNotSame(atStart, webView.getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() {
        ShadowWebView webView = launch();
        webView.setCanGoBack(true);
        controller.get().onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(controller.get().isFinishing());
        webView.setCanGoBack(false);
        controller.get().onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void destroyDropsThePendingRetry() {
        launch();
        finishPageLoad();
        checks.get(1).onReceiveValue("\"0\"");
        controller.pause().stop().destroy();
        idle(600);
        // The 600 ms retry queued by the "0" answer never runs after destroy.
        assertEquals(2, scripts.size());
    }
}
