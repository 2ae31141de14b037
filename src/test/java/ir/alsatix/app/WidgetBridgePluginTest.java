/*
 * Calls the WidgetBridge plugin the way Capacitor's JavaScript does and checks its effects from
 * outside: the preferences the renderers read, the bitmaps on both widgets and the unique refresh
 * work. Setup launches MainActivity first, so the bridge and its WebView exist. It then places one
 * widget of each kind, whose first renders show the empty state since nothing is stored yet.
 * call() posts one message and waits for its matching success reply, so assertions run only after
 * the plugin has resolved.
 */
package ir.alsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calls the plugin as Capacitor's JavaScript does: a message posted to the bridge. */
@RunWith(RobolectricTestRunner.class)
public class WidgetBridgePluginTest {

    /**
     * One holding in the shape PortfolioWidgetTest.snapshot builds; tests compare it character for
     * character with what the plugin stores.
     */
    static final String SNAPSHOT = "{\"ts\":\"14:05\",\"totalLabel\":\"۱۲٬۵۰۰٬۰۰۰\",\"up\":true,"
            + "\"pnlPctLabel\":\"۴٫۲٪\",\"pnlLabel\":\"۵۰۰٬۰۰۰\",\"holdings\":["
            + "{\"sym\":\"BTC\",\"valueLabel\":\"۸٬۰۰۰٬۰۰۰\",\"pctLabel\":\"۵٫۱٪\",\"up\":true}]}";

    private Context app;
    private MainActivity activity;
    private int full;
    private int small;
    /**
     * Counter behind each call's callback id, so a reply from an earlier call in the same test
     * cannot satisfy a later wait.
     */
    private int calls;

    @Before
    public void start() {
        app = Host.startProcess();
        activity = Host.startApp(null);
        full = Host.place(PortfolioWidgetProvider.class, R.layout.widget_portfolio);
        small = Host.place(PortfolioWidgetSmallProvider.class, R.layout.widget_portfolio_small);
    }

    @Test
    public void updatePortfolioStoresRedrawsSchedulesAndResolves() throws Exception {
        Bitmap emptyFull = Host.bitmapOf(full, R.id.widget_canvas);
        Bitmap emptySmall = Host.bitmapOf(small, R.id.widget_canvas_s);
        // Taken before the call as the lower bound for the stored timestamp.
        long before = System.currentTimeMillis();

        call("updatePortfolio", new JSONObject().put("payload", SNAPSHOT));

        SharedPreferences prefs = prefs();
        // The payload is stored verbatim under the same key that Host.store writes.
        assertEquals(SNAPSHOT, prefs.getString("portfolio", null));
        assertTrue(prefs.getLong("portfolio_at", 0) >= before);
        assertFalse(Host.bitmapOf(full, R.id.widget_canvas).sameAs(emptyFull));
        assertFalse(Host.bitmapOf(small, R.id.widget_canvas_s).sameAs(emptySmall));
        // The update also leaves one refresh chain scheduled.
        assertEquals(1, Host.refreshWork().size());
    }

    @Test
    public void clearPortfolioRemovesSnapshotAndRedrawsEmptyState() throws Exception {
        Bitmap emptyFull = Host.bitmapOf(full, R.id.widget_canvas);
        Bitmap emptySmall = Host.bitmapOf(small, R.id.widget_canvas_s);
        // The snapshot is put in place directly and not through the plugin, so only clearPortfolio
        // is under test below.
        Host.store(SNAPSHOT, 0);
        Host.update(full);
        Host.update(small);
        assertFalse(Host.bitmapOf(full, R.id.widget_canvas).sameAs(emptyFull));

        call("clearPortfolio", new JSONObject());

        assertNull(prefs().getString("portfolio", null));
        // The timestamp key is removed too, not just the payload.
        assertFalse(prefs().contains("portfolio_at"));
        assertTrue(Host.bitmapOf(full, R.id.widget_canvas).sameAs(emptyFull));
        assertTrue(Host.bitmapOf(small, R.id.widget_canvas_s).sameAs(emptySmall));
    }

    @Test
    public void payloadThatIsNotJsonIsStoredAndDrawnAsEmptyState() throws Exception {
        Bitmap emptyFull = Host.bitmapOf(full, R.id.widget_canvas);

        call("updatePortfolio", new JSONObject().put("payload", "not json {"));

        // Non-JSON text is stored as given, and the renderers then fall back to the empty state
        // rather than failing.
        assertEquals("not json {", prefs().getString("portfolio", null));
        assertTrue(Host.bitmapOf(full, R.id.widget_canvas).sameAs(emptyFull));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("alsatix_widget", Context.MODE_PRIVATE);
    }

    /** Posts the plugin call and waits until its resolve reaches the WebView. */
    private void call(String method, JSONObject options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        // This is the JavaScript interface Capacitor registers on the WebView under androidBridge,
        // as recorded by Robolectric's WebView shadow.
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        assertNotNull(bridge);
        // Ids run 1, 2 and so on within a test, as strings.
        String callbackId = String.valueOf(++calls);
        // The message fields name the plugin, method, options and callback id as Capacitor's
        // JavaScript sends them.
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", "WidgetBridge").put("methodName", method).put("options", options).toString());
        Host.await(method + " resolves", () -> {
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Only a success reply for this callback id counts; a rejected call never matches, so
            // the wait times out and fails the test.
            return js != null && js.startsWith("window.Capacitor.fromNative(")
                    && js.contains("\"callbackId\":\"" + callbackId + "\"") && js.contains("\"success\":true");
        });
    }
}
