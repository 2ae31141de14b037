/*
 * Lets the web layer store or clear the portfolio payload in the private preferences file the
 * widgets read from, together with a write timestamp. After either change, every placed instance
 * of both widget kinds is redrawn at once. Storing also reschedules the refresh worker, while
 * clearing does not.
 */
package ir.alsatix.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor bridge exposing the portfolio snapshot cache to the web layer.
 * Reads/writes the "alsatix_widget" SharedPreferences file, then force-redraws
 * every placed portfolio widget so it reflects the new state immediately.
 */
@CapacitorPlugin(name = "WidgetBridge")
public class WidgetBridgePlugin extends Plugin {

    /**
     * Package-private so other classes in the package can read the same file and keys.
     */
    static final String PREFS = "alsatix_widget";
    static final String KEY_PORTFOLIO = "portfolio";
    static final String KEY_PORTFOLIO_AT = "portfolio_at";

    @PluginMethod
    public void updatePortfolio(PluginCall call) {
        // The payload is stored as given, without parsing or validation.
        String payload = call.getString("payload");
        Context ctx = getContext().getApplicationContext();
        // apply() updates the in-memory preferences immediately and writes to disk later, so the
        // redraw below already sees the new payload.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PORTFOLIO, payload)
                .putLong(KEY_PORTFOLIO_AT, System.currentTimeMillis())
                .apply();
        redrawPortfolioWidgets(ctx);
        PortfolioWidgetRefreshWorker.schedule(ctx);
        call.resolve();
    }

    @PluginMethod
    public void clearPortfolio(PluginCall call) {
        Context ctx = getContext().getApplicationContext();
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_PORTFOLIO)
                .remove(KEY_PORTFOLIO_AT)
                .apply();
        // Widgets are redrawn right after clearing so they stop showing the removed snapshot.
        redrawPortfolioWidgets(ctx);
        call.resolve();
    }

    static void redrawPortfolioWidgets(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] full = mgr.getAppWidgetIds(new ComponentName(ctx, PortfolioWidgetProvider.class));
        // Each lookup is null-checked before iterating, so a null result skips that widget kind
        // instead of failing.
        if (full != null) {
            for (int id : full) PortfolioWidgetProvider.render(ctx, mgr, id);
        }
        int[] small = mgr.getAppWidgetIds(new ComponentName(ctx, PortfolioWidgetSmallProvider.class));
        if (small != null) {
            for (int id : small) PortfolioWidgetSmallProvider.render(ctx, mgr, id);
        }
    }
}
