package ir.alsatix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Does the Android host's part that Robolectric leaves to the test. */
final class Host {

    private Host() {}

    /**
     * Starts the app's process: runs the manifest's androidx.startup provider, which
     * initializes WorkManager. A new process holds none of the last test's singletons.
     */
    static Context startProcess() {
        // Robolectric hands each test a new Application, but these statics would still hold the
        // last test's AppInitializer and WorkManager. AppInitializer would also skip components it
        // already marked done, so WorkManager would never be set up for this one.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        // The authority is the package name plus ".androidx-startup", as the manifest's startup
        // provider declares it.
        Robolectric.setupContentProvider(InitializationProvider.class, "ir.alsatix.app.androidx-startup");
        return RuntimeEnvironment.getApplication();
    }

    /** Launches MainActivity as Android would, with a WebView installed on the device. */
    static MainActivity startApp(Intent intent) {
        // Robolectric reports no current WebView package unless one is set. Capacitor's bridge
        // reads this package's version name when it starts.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Places a widget on the home screen; the launcher's AppWidgetManager calls onUpdate. */
    static int place(Class<? extends AppWidgetProvider> provider, int layout) {
        return shadowOf(manager()).createWidget(provider, layout);
    }

    static AppWidgetManager manager() {
        return AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The bitmap that the launcher shows for a widget. A redraw on another thread
     * (plugin or worker) clears the view's drawable for a moment before it sets the new one.
     */
    static Bitmap bitmapOf(int widgetId, int viewId) {
        ImageView view = shadowOf(manager()).getViewFor(widgetId).findViewById(viewId);
        // Bounded wait. If the drawable is still null afterwards, the cast line throws a
        // NullPointerException instead of hanging the test.
        for (int i = 0; i < 1_000_000 && view.getDrawable() == null; i++) {
            Thread.onSpinWait();
        }
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The system's APPWIDGET_UPDATE for one placed widget: its provider's onUpdate. */
    static void update(int widgetId) {
        // Calls onUpdate directly on the test thread rather than sending a broadcast.
        shadowOf(manager()).getAppWidgetProviderFor(widgetId)
                .onUpdate(RuntimeEnvironment.getApplication(), manager(), new int[]{widgetId});
    }

    /** A snapshot as the plugin stores it, written ageMs ago. */
    static void store(String snapshot, long ageMs) {
        RuntimeEnvironment.getApplication().getSharedPreferences("alsatix_widget", Context.MODE_PRIVATE)
                .edit()
                .putString("portfolio", snapshot)
                .putLong("portfolio_at", System.currentTimeMillis() - ageMs)
                .commit();
    }

    static List<WorkInfo> refreshWork() throws Exception {
        // get() blocks on the future until WorkManager answers.
        return WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork(PortfolioWidgetRefreshWorker.WORK_NAME).get();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of 10 ms sleep, plus idling time. The condition is checked once more
        // afterwards, so a failure names what was awaited.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
