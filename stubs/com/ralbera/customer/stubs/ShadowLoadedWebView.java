// Stand-in for a device's WebView engine whose page has loaded: Robolectric's WebView loads nothing
// and always reports progress 0, and Capacitor's client passes onPageFinished on to the app only at
// progress 100.
package com.ralbera.customer.stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowLoadedWebView extends ShadowWebView {
    @Implementation
    protected int getProgress() {
        // Always 100, whereas a real WebView reports 0 to 100 as the page loads.
        return 100;
    }
}
