package ir.alsatix.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import org.json.JSONObject;

/**
 * Home-screen portfolio widget. Renders the ready-to-render snapshot
 * stored in SharedPreferences into a single bitmap.
 */
public class PortfolioWidgetProvider extends AppWidgetProvider {

    // ── Size switch ─────────────────────────────────────────────────
    /**
     * false = FULL widget (header + total + P&L pill + up to 3 holdings).
     * true  = COMPACT widget (header + total + P&L pill, no rows).
     * Both rendering paths live in {@link PortfolioWidgetRenderer}.
     */
    private static final boolean COMPACT = false;

    /** Default size in dp, used when the launcher reports no widget size. */
    private static final int DEFAULT_H_DP = 180;
    private static final int DEFAULT_W_DP = 250;

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Each widget id is rendered on its own. An empty array does nothing.
        for (int id : ids) {
            render(context, manager, id);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // First widget placed → start the periodic refresh chain.
        PortfolioWidgetRefreshWorker.schedule(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Last widget gone → no need to keep waking up the device. This
        // provider can be disabled while the small widget is still placed;
        // only cancel if none remain.
        if (!PortfolioWidgetRefreshWorker.hasPlacedWidgets(context)) {
            PortfolioWidgetRefreshWorker.cancel(context);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int appWidgetId, Bundle newOptions) {
        // Resized — re-render so the bitmap matches the new cell bounds.
        render(context, manager, appWidgetId);
    }

    /**
     * Reads the snapshot and its age from prefs on every call, so each redraw re-makes the
     * staleness and expiry decisions against the current time.
     */
    static void render(Context context, AppWidgetManager manager, int id) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_portfolio);

        float[] m = metrics(context, manager, id, DEFAULT_W_DP, DEFAULT_H_DP);
        // The casts truncate. metrics() returns at least 1f per side, so w and h stay positive,
        // which createBitmap requires.
        int w = (int) m[0];
        int h = (int) m[1];

        JSONObject data = readSnapshot(context);
        // An age of Long.MAX_VALUE makes the renderer treat the snapshot as expired and show the
        // empty state.
        long ageMs = snapshotAgeMs(context);

        Bitmap bitmap = PortfolioWidgetRenderer.render(
                context, data, ageMs, w, h, m[2], COMPACT);
        views.setImageViewBitmap(R.id.widget_canvas, bitmap);
        views.setOnClickPendingIntent(R.id.widget_canvas, openPortfolio(context));

        manager.updateAppWidget(id, views);
    }

    /** ms since the portfolio snapshot was last written; Long.MAX_VALUE if never. */
    static long snapshotAgeMs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("alsatix_widget", Context.MODE_PRIVATE);
        long at = prefs.getLong("portfolio_at", 0);
        // Zero (the default) or a negative timestamp means the snapshot was never written.
        if (at <= 0) return Long.MAX_VALUE;
        long age = System.currentTimeMillis() - at;
        // A negative age means the clock moved backward. It is treated like "never", so the widget
        // shows as expired.
        return age >= 0 ? age : Long.MAX_VALUE;
    }

    static JSONObject readSnapshot(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("alsatix_widget", Context.MODE_PRIVATE);
        String json = prefs.getString("portfolio", null);
        if (json == null) return null;
        // Malformed JSON is treated like a missing snapshot.
        try { return new JSONObject(json); } catch (Exception e) { return null; }
    }

    /**
     * Returns {width, height, density} for the widget. Width/height come
     * from OPTION_APPWIDGET_MIN_WIDTH/MAX_HEIGHT, with an upper clamp of
     * 512px on the longer side. `density` is the draw-time conversion
     * factor — it equals the device's real density unless we had to
     * shrink to fit, in which case it scales proportionally so spacing
     * stays coherent.
     */
    static float[] metrics(Context context, AppWidgetManager manager, int id,
                           int defaultW, int defaultH) {
        int dpW = defaultW;
        int dpH = defaultH;
        try {
            Bundle b = manager.getAppWidgetOptions(id);
            if (b != null) {
                // Width comes from the minimum-width option and height from the maximum-height
                // option. Missing or non-positive values keep the defaults.
                int minW = b.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
                int maxH = b.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
                if (minW > 0) dpW = minW;
                if (maxH > 0) dpH = maxH;
            }
        } catch (Exception ignored) {}

        float d = context.getResources().getDisplayMetrics().density;
        float pxW = dpW * d;
        float pxH = dpH * d;

        // Safety net only — caps the longer side at 512px.
        final int HARD_CEILING = 512;
        // Example: 250x180 dp at density 2.75 gives 687.5x495 px. scale = 512/687.5 ≈ 0.745, so
        // the bitmap is 512x368.6 and density is ≈2.05. At density 2 the size is 500x360 and the
        // scale stays 1.
        float scale = Math.min(1f, HARD_CEILING / Math.max(pxW, pxH));
        float density = d * scale;
        float finalW = Math.max(1f, pxW * scale);
        float finalH = Math.max(1f, pxH * scale);
        return new float[]{finalW, finalH, density};
    }

    static PendingIntent openPortfolio(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // Request code 0 and an identical intent mean every widget shares one PendingIntent.
        // FLAG_IMMUTABLE stops the launcher from filling in the intent.
        intent.setData(Uri.parse("ir.alsatix.app://open?route=/portfolio"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
