package ir.alsatix.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Does the Android host's part that Robolectric leaves to the test. */
final class Host {

    private Host() {}

    /** Launches MainActivity as Android would, with a WebView installed on the device. */
    static MainActivity startApp(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }
}
