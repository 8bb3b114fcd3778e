package com.ralbera.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

// The start: does a device's part in launching the app on Robolectric and prints what the app did.
// Run by `mvn test-compile exec:exec@launch [-Daction=...]`; it is not one of the tests.
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        // Runs the launch test through its Robolectric runner, which builds the emulated Android
        // environment a plain main lacks.
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits 1 on any failure so the Maven run fails too.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // Installs a WebView package, as a device has, and launches MainActivity through the manifest's
    // launcher intent, with the given action when it is not empty.
    static ActivityController<MainActivity> start(String action) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        // Set before the activity is built, so it is in place for the whole start.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Context context = RuntimeEnvironment.getApplication();
        // Null if the manifest declares no launcher activity, and then the start fails.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (!action.isEmpty()) {
            intent.setAction(action);
        }
        // setup runs create, start, postCreate, resume and visible, as a device's launch would.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    // Reports the page loaded, as the device's WebView does when it has finished loading it.
    static void finishLoading(WebView webView) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }

    @Test
    public void launch() {
        // Sends the app's android.util.Log output to the console.
        ShadowLog.stream = System.out;
        MainActivity activity = start(System.getProperty("action", "")).get();
        WebView webView = activity.getBridge().getWebView();
        finishLoading(webView);
        // Lets posted and delayed work due within 2 seconds run before reporting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("URL loaded: " + webView.getUrl());
        // Only the last evaluated script is kept, so earlier pushes are not shown.
        System.out.println("JavaScript pushed: " + shadowOf(webView).getLastEvaluatedJavascript());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("Notification posted: title=" + notification.extras.get(Notification.EXTRA_TITLE)
                    + " text=" + notification.extras.get(Notification.EXTRA_TEXT)
                    + " channel=" + notification.getChannelId());
        }
    }
}
