/*
 * Draws the compact portfolio widget. Each update or resize of a placed instance goes through
 * render, which sizes a bitmap from the widget's metrics, falling back to 180 by 110 dp. The
 * shared renderer then draws the cached snapshot in compact mode, and the bitmap is installed with
 * a tap action that opens the portfolio. Enabling schedules the refresh worker, and disabling
 * cancels it only when hasPlacedWidgets reports none left.
 */
package ir.alsatix.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * Compact portfolio widget. Draws the same snapshot as the full widget, but in
 * the renderer's compact mode.
 */
public class PortfolioWidgetSmallProvider extends AppWidgetProvider {

    private static final int DEFAULT_W_DP = 180;
    private static final int DEFAULT_H_DP = 110;
    private static final boolean COMPACT = true;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) render(context, appWidgetManager, id);
    }

    @Override
    public void onEnabled(Context context) {
        PortfolioWidgetRefreshWorker.schedule(context);
    }

    @Override
    public void onDisabled(Context context) {
        // The worker is left running while hasPlacedWidgets still reports widgets, because the
        // full-size widget may rely on the same schedule.
        if (!PortfolioWidgetRefreshWorker.hasPlacedWidgets(context)) {
            PortfolioWidgetRefreshWorker.cancel(context);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        render(context, appWidgetManager, appWidgetId);
    }

    static void render(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_portfolio_small);
        // The returned array is read positionally: index 0 is width, 1 is height and 2 is density,
        // so the order must match metrics.
        float[] m = PortfolioWidgetProvider.metrics(context, appWidgetManager, appWidgetId,
                DEFAULT_W_DP, DEFAULT_H_DP);
        // Fractional sizes are truncated, so a width of 180.7 becomes a 180 pixel wide bitmap.
        int w = (int) m[0];
        int h = (int) m[1];
        float density = m[2];

        Bitmap bitmap = PortfolioWidgetRenderer.render(
                context,
                PortfolioWidgetProvider.readSnapshot(context),
                PortfolioWidgetProvider.snapshotAgeMs(context),
                w, h, density, COMPACT
        );
        views.setImageViewBitmap(R.id.widget_canvas_s, bitmap);
        views.setOnClickPendingIntent(R.id.widget_canvas_s, PortfolioWidgetProvider.openPortfolio(context));
        // The whole view set is pushed, replacing the widget's previous image and click action.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
