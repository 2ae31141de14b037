/*
 * Launches MainActivity in a freshly reset Robolectric process and checks two things: that
 * Capacitor's bridge comes up with its WebView in the layout and the WidgetBridge plugin
 * registered, and that the unique refresh work appears only after a widget has been placed.
 */
package ir.alsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.CapacitorWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsBridgeWithWebViewAndWidgetBridgePlugin() {
        Host.startProcess();
        MainActivity activity = Host.startApp(null);
        assertNotNull(activity.getBridge());
        assertTrue(activity.getBridge().getWebView() instanceof CapacitorWebView);
        assertTrue(activity.findViewById(com.getcapacitor.android.R.id.webview) instanceof CapacitorWebView);
        assertNotNull(activity.getBridge().getPlugin("WidgetBridge"));
    }

    @Test
    public void startSchedulesRefreshOnlyWhenAWidgetIsPlaced() throws Exception {
        Host.startProcess();
        Host.startApp(null);
        // Zero entries: with no widget placed, no work exists under the unique name at all, not
        // even a cancelled one.
        assertEquals(0, Host.refreshWork().size());

        Host.place(PortfolioWidgetSmallProvider.class, R.layout.widget_portfolio_small);
        Host.startApp(null);
        assertEquals(1, Host.refreshWork().size());
    }
}
