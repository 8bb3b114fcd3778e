/*
 * Keeps the web page clear of the status bar, display cutout and navigation bar by measuring
 * window insets natively and injecting them into the page as CSS variables and style rules.
 * onCreate adds a page-load listener before super.onCreate, which is where the bridge is built
 * from the builder. It then switches to edge-to-edge drawing and installs an insets listener that
 * stores the top and bottom values in dp in two fields. Lifecycle and page-load hooks call
 * pushSafeAreaToWeb, which reads those fields and re-injects them. A separate path posts a sample
 * notification when the launching intent carries a specific action.
 */
package com.ralbera.customer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "RalberaSafeArea";
    private static final String TEST_ACTION = "com.ralbera.customer.TEST_NOTIFICATION";
    private static final String CHANNEL_ID = "ralbera_test_icon";

    /**
     * Insets in dp, written by the insets listener and read by pushSafeAreaToWeb; 0 means not yet
     * measured, and onCreate prefills the top from the status-bar fallback.
     */
    private int insetTopDp = 0;
    private int insetBottomDp = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                Log.d(TAG, "onPageLoaded sat=" + insetTopDp);
                pushSafeAreaToWeb();
                // Pushes again at 200, 600 and 1500 ms in case page scripts restyle the root after
                // load; repeats are harmless because the injected style element is reused by its
                // id.
                webView.postDelayed(() -> pushSafeAreaToWeb(), 200);
                webView.postDelayed(() -> pushSafeAreaToWeb(), 600);
                webView.postDelayed(() -> pushSafeAreaToWeb(), 1500);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                pushSafeAreaToWeb();
            }
        });
        super.onCreate(savedInstanceState);
        // Content now draws under the system bars, which is why the insets must be handed to the
        // page.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        insetTopDp = statusBarHeightDpFallback(getResources().getDisplayMetrics());

        View decor = getWindow().getDecorView();
        ViewCompat.setOnApplyWindowInsetsListener(decor, (v, windowInsets) -> {
            Insets sys = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets cut = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
            DisplayMetrics m = getResources().getDisplayMetrics();
            // Takes the larger of the bar and cutout tops; for example, a 24 px bar and an 80 px
            // notch at density 2.75 give 80 / 2.75 = 29.09, which rounds to 29 dp.
            int topPx = Math.max(sys.top, cut.top);
            int bottomPx = sys.bottom;
            int top = Math.max(0, Math.round(topPx / m.density));
            int bottom = Math.max(0, Math.round(bottomPx / m.density));
            // A zero top inset falls back to the status-bar height so content does not sit under
            // the bar.
            if (top <= 0) {
                top = statusBarHeightDpFallback(m);
            }
            insetTopDp = top;
            insetBottomDp = bottom;
            Log.d(TAG, "insets topDp=" + top + " bottomDp=" + bottom);
            pushSafeAreaToWeb();
            // Insets are returned unconsumed, so child views still receive them.
            return windowInsets;
        });
        // Forces an inset dispatch so the listener runs at least once after being installed.
        ViewCompat.requestApplyInsets(decor);
        maybePostTestNotification(getIntent());
        pushSafeAreaToWeb();
    }

    @Override
    public void onResume() {
        super.onResume();
        pushSafeAreaToWeb();
        WebView wv = bridgeWebView();
        if (wv != null) {
            wv.postDelayed(this::pushSafeAreaToWeb, 400);
            wv.postDelayed(this::pushSafeAreaToWeb, 1200);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls see the latest launch.
        setIntent(intent);
        maybePostTestNotification(intent);
    }

    /**
     * Converts the platform status_bar_height dimension from px to dp with a floor of 24; 63 px at
     * density 2.625 gives 24. A missing resource makes getIdentifier return 0, so the method
     * returns 24.
     */
    private int statusBarHeightDpFallback(DisplayMetrics m) {
        int resourceId = getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            int px = getResources().getDimensionPixelSize(resourceId);
            return Math.max(24, Math.round(px / m.density));
        }
        return 24;
    }

    private WebView bridgeWebView() {
        // Null before the bridge exists, and callers then skip the injection.
        return getBridge() == null ? null : getBridge().getWebView();
    }

    // Injects the safe-area insets as CSS variables and style overrides into the page.
    private void pushSafeAreaToWeb() {
        WebView webView = bridgeWebView();
        if (webView == null) {
            return;
        }
        int top = insetTopDp > 0
                ? insetTopDp
                : statusBarHeightDpFallback(getResources().getDisplayMetrics());
        int bottom = Math.max(0, insetBottomDp);
        // pad adds 12 dp above the measured top and is used for most offsets; the raw top only
        // sets the sheet close button's minimum.
        int pad = top + 12;
        // Adds the capacitor-native class to the root and sets --cp-sat and --cp-sab. It creates
        // or reuses the style element nx-safe-area and overwrites its text, so repeated calls
        // never stack rules.
        String js = "(function(){"
                + "var r=document.documentElement;"
                + "r.classList.add('capacitor-native');"
                + "r.style.setProperty('--cp-sat','" + pad + "px');"
                + "r.style.setProperty('--cp-sab','" + bottom + "px');"
                + "var s=document.getElementById('nx-safe-area');"
                + "if(!s){s=document.createElement('style');s.id='nx-safe-area';"
                + "(document.head||document.documentElement).appendChild(s);}"
                + "s.textContent=["
                + "'html.capacitor-native{--cp-sat:" + pad + "px!important;--cp-sab:" + bottom + "px!important}',"
                + "'html.capacitor-native .cp-safe-top{padding-top:max(env(safe-area-inset-top,0px),"
                + pad + "px)!important}',"
                + "'html.capacitor-native .top-6{top:" + pad + "px!important}',"
                + "'html.capacitor-native .customer-portal div.absolute.z-30{top:" + pad + "px!important}',"
                + "'html.capacitor-native [data-slot=\\\"sheet-content\\\"]{"
                + "padding-top:" + pad + "px!important;box-sizing:border-box!important}',"
                + "'html.capacitor-native [data-slot=\\\"sheet-content\\\"] button.absolute{"
                + "top:max(0.75rem," + top + "px)!important}'"
                + "].join('');"
                + "})();";
        // evaluateJavascript must be called on the WebView's thread, so the call is queued there.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    private void maybePostTestNotification(Intent intent) {
        // A null intent or any other action posts nothing.
        if (intent == null || !TEST_ACTION.equals(intent.getAction())) {
            return;
        }
        postTestNotification();
    }

    private void postTestNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) {
            return;
        }
        // Notification channels only exist from Android O on; creating the same channel id again
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Icon test", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_ralbera)
                .setContentTitle("Order rejected")
                .setContentText("Your portal order CPO20260924004 was rejected: abc")
                .setColor(0xFF0E7281)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // The fixed id makes each test notification replace the previous one rather than stack.
        nm.notify(4242, b.build());
    }
}
