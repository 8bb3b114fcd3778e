/*
 * Drives MainActivity on Robolectric through Launcher's start and checks what the running app
 * produces: the bundled page served through the bridge, the safe-area JavaScript pushed to the
 * WebView after insets, page loads and resumes, and the notification posted for the test action.
 * Each test gets a fresh launch from launch(). Pushes are read as the WebView's last evaluated
 * JavaScript, so helpers overwrite it with MARKER before a trigger to tell a new push from an old
 * one.
 */
package com.ralbera.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class MainActivityTest {
    /**
     * Evaluated in place of a push so that lastPush() no longer shows the earlier safe-area
     * script.
     */
    private static final String MARKER = "not a push";
    private static final String TEST_ACTION = "com.ralbera.customer.TEST_NOTIFICATION";

    private ActivityController<MainActivity> controller;
    private WebView webView;

    @Before
    public void launch() {
        controller = Launcher.start("");
        webView = controller.get().getBridge().getWebView();
        // Lets the pushes that the start itself delays run out.
        idleFor(2000);
    }

    @Test
    public void launchStartsBridgeAndLoadsBundledApp() throws IOException {
        assertNotNull(controller.get().getBridge());
        assertEquals("https://localhost", webView.getUrl());
        // The WebView asks the bridge's client for the page, which serves the bundled web app.
        WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, pageRequest());
        String page = new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("<div class=\"customer-portal cp-safe-top\">"));
    }

    @Test
    public void insetsReachThePageAsCss() {
        // Inset values are in px at xxhdpi, 3 px per dp: a top of 96 is 32dp and a bottom of 144
        // is 48dp. The page gets 44px for the top, 32px for the close button's top and 48px for
        // the bottom.
        dispatchInsets(Insets.of(0, 96, 0, 144), Insets.NONE);
        String js = lastPush();
        assertTrue(js, js.contains("r.style.setProperty('--cp-sat','44px')"));
        assertTrue(js, js.contains("r.style.setProperty('--cp-sab','48px')"));
        assertTrue(js, js.contains("button.absolute{top:max(0.75rem,32px)!important}"));
    }

    @Test
    public void topInsetTakesTallerCutoutElseFallsBackToStatusBar() {
        // The system bar top is 96px, or 32dp, and the cutout top is 150px, or 50dp. The taller
        // one, 50, is pushed as 62px, the same 12 above it as 32 gives 44 in the test above.
        dispatchInsets(Insets.of(0, 96, 0, 0), Insets.of(0, 150, 0, 0));
        assertTrue(lastPush().contains("'--cp-sat','62px'"));
        // A zero top falls back to the platform's status bar height, 24dp here.
        dispatchInsets(Insets.NONE, Insets.NONE);
        assertTrue(lastPush().contains("'--cp-sat','36px'"));
    }

    @Test
    public void pageLoadPushesAgainNowAndAfterItsDelays() {
        assertPushes(() -> Launcher.finishLoading(webView), 0, 200, 600, 1500);
    }

    @Test
    public void pageCommitPushesAgain() {
        assertPushes(() -> shadowOf(webView).getWebViewClient().onPageCommitVisible(webView, webView.getUrl()), 0);
    }

    @Test
    public void resumePushesAgainNowAndAfterItsDelays() {
        assertPushes(() -> controller.pause().resume(), 0, 400, 1200);
    }

    @Test
    public void launchWithTestActionPostsOrderRejected() {
        MainActivity activity = Launcher.start(TEST_ACTION).get();
        // The notification manager is read through the test's own controller, while the check is
        // on the activity that start launches here.
        assertEquals(1, notifications().size());
        Notification notification = notifications().getNotification(4242);
        assertEquals("ralbera_test_icon", notification.getChannelId());
        assertEquals("Order rejected", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your portal order CPO20260924004 was rejected: abc",
                notification.extras.getString(Notification.EXTRA_TEXT));
        int icon = notification.getSmallIcon().getResId();
        assertEquals(R.drawable.ic_stat_ralbera, icon);
        assertEquals("ic_stat_ralbera", activity.getResources().getResourceEntryName(icon));
    }

    @Test
    public void testActionSentToRunningAppPostsAndReplaces() {
        assertEquals(0, notifications().size());
        // The test action reaches the activity that is already running through onNewIntent and
        // does not start a new one.
        controller.newIntent(new Intent(TEST_ACTION));
        Notification first = notifications().getNotification(4242);
        controller.newIntent(new Intent(TEST_ACTION));
        // Both posts use id 4242, so the second one replaces the first. The count stays 1, but the
        // stored Notification is a new object.
        assertEquals(1, notifications().size());
        assertNotSame(first, notifications().getNotification(4242));
    }

    @Test
    public void otherActionPostsNothing() {
        // Covers both ways an intent arrives: a cold start with the other action and a new intent
        // to the running activity.
        Launcher.start("com.ralbera.customer.OTHER");
        controller.newIntent(new Intent("com.ralbera.customer.OTHER"));
        assertEquals(0, notifications().size());
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(controller.get().getSystemService(NotificationManager.class));
    }

    private static WebResourceRequest pageRequest() {
        // This is the minimum request the bridge's client needs: a GET for the main frame at the
        // root of the local origin, with no headers.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse("https://localhost/");
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    private void dispatchInsets(Insets systemBars, Insets cutout) {
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), systemBars)
                .setInsets(WindowInsetsCompat.Type.displayCutout(), cutout)
                .build();
        controller.get().getWindow().getDecorView().dispatchApplyWindowInsets(insets.toWindowInsets());
        // Idling for zero time runs whatever the insets listener has posted to the main looper,
        // without moving the clock.
        idleFor(0);
    }

    // Runs the trigger, then checks that the safe area is pushed once it has run and again at each
    // later delay (ms from the trigger).
    private void assertPushes(Runnable trigger, long... delays) {
        // The delays are times from the trigger, and each idle covers only the gap since the
        // previous one. For 0, 200, 600 and 1500 the idles are 0, 200, 400 and 900 ms.
        long elapsed = 0;
        webView.evaluateJavascript(MARKER, null);
        trigger.run();
        for (long delay : delays) {
            idleFor(delay - elapsed);
            elapsed = delay;
            assertTrue("no push at " + delay + " ms", lastPush().contains("nx-safe-area"));
            // The marker is put back after each check, so the next check passes only if a new push
            // has arrived since this one.
            webView.evaluateJavascript(MARKER, null);
        }
    }

    private String lastPush() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
