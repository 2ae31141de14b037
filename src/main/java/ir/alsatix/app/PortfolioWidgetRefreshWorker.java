package ir.alsatix.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Periodic widget refresh.
 *
 * Every 30 minutes redraws every placed portfolio widget via
 * {@link WidgetBridgePlugin#redrawPortfolioWidgets}, so the time-based
 * decisions in the renderer (staleness, expiry) are re-made even while
 * the app is not open. Cancels itself once no widget is placed.
 */
public class PortfolioWidgetRefreshWorker extends Worker {

    /** Refresh interval in minutes. */
    static final long PERIOD_MINUTES = 30;

    /** Unique key so enqueueUniquePeriodicWork keeps one chain alive. */
    static final String WORK_NAME = "alsatix-portfolio-widget-refresh";

    public PortfolioWidgetRefreshWorker(@NonNull Context context,
                                        @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Always reports success, even when an exception is swallowed, so WorkManager never retries
     * early and the periodic chain continues.
     */
    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        try {
            if (!hasPlacedWidgets(ctx)) {
                // No widgets left — stop the chain so we don't keep
                // waking up the device for nobody.
                cancel(ctx);
                return Result.success();
            }

            WidgetBridgePlugin.redrawPortfolioWidgets(ctx);
        } catch (Exception ignored) {}
        return Result.success();
    }

    /**
     * The check covers both the full and small providers. It returns true if either has at least
     * one placed id, and false when no AppWidgetManager is available.
     */
    static boolean hasPlacedWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return false;
        int[] full = manager.getAppWidgetIds(
                new ComponentName(context, PortfolioWidgetProvider.class));
        int[] small = manager.getAppWidgetIds(
                new ComponentName(context, PortfolioWidgetSmallProvider.class));
        return (full != null && full.length > 0)
                || (small != null && small.length > 0);
    }

    static void schedule(Context context) {
        try {
            // No constraints, so the refresh runs regardless of network or charging. 30 minutes is
            // above WorkManager's 15-minute periodic minimum.
            PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                    PortfolioWidgetRefreshWorker.class, PERIOD_MINUTES, TimeUnit.MINUTES)
                    .setConstraints(Constraints.NONE)
                    .build();
            // KEEP — repeated calls leave the existing chain untouched.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req);
        } catch (Exception ignored) {}
    }

    static void cancel(Context context) {
        try {
            // Cancelling by unique name is a no-op when nothing is scheduled. Exceptions are
            // swallowed so lifecycle callbacks never throw.
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
        } catch (Exception ignored) {}
    }
}
