package ir.alsatix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Tapping a portfolio widget opens this activity with a view action and a deep-link URI pointing
 * to the portfolio route.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register before super.onCreate() so the plugin is part of the
        // initial plugin loading.
        registerPlugin(WidgetBridgePlugin.class);
        super.onCreate(savedInstanceState);

        // If widgets are already placed, make sure the periodic refresh
        // is scheduled (idempotent — KEEP never stacks duplicates).
        if (PortfolioWidgetRefreshWorker.hasPlacedWidgets(this)) {
            PortfolioWidgetRefreshWorker.schedule(this);
        }
    }
}
