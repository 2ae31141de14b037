/*
 * Drives the widget refresh chain through the providers' enable and disable broadcasts and through
 * the worker's own run, then reads the chain back from WorkManager by its unique name. Each test
 * begins in a freshly reset process, so no chain or WorkManager instance carries over from another
 * test. Broadcasts go straight into a new provider instance's onReceive. Where the worker must
 * actually run, Host.await idles the main looper until its effect shows.
 */
package ir.alsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import androidx.work.WorkInfo;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The refresh chain as WorkManager keeps it. The worker's first run is posted to the
 * main looper, so it runs only where a test idles that looper (Host.await).
 */
@RunWith(RobolectricTestRunner.class)
public class PortfolioWidgetRefreshTest {

    private Context app;

    @Before
    public void start() {
        // Runs before each test and resets the startup and WorkManager singletons; app is then
        // handed to every broadcast.
        app = Host.startProcess();
    }

    @Test
    public void placingSchedulesOneChainAndRemovingOneKindKeepsItForTheOther() throws Exception {
        Host.place(PortfolioWidgetSmallProvider.class, R.layout.widget_portfolio_small);
        Host.place(PortfolioWidgetProvider.class, R.layout.widget_portfolio);

        broadcast(PortfolioWidgetProvider.class, AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        List<WorkInfo> first = Host.refreshWork();
        assertEquals(1, first.size());
        broadcast(PortfolioWidgetSmallProvider.class, AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        List<WorkInfo> kept = Host.refreshWork();
        assertEquals(1, kept.size());
        // The same id shows that the second kind's enable kept the existing chain rather than
        // replacing it with a new request.
        assertEquals(first.get(0).getId(), kept.get(0).getId());

        broadcast(PortfolioWidgetProvider.class, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        // The small widget is still placed, so the chain stays out of the finished states
        // SUCCEEDED, FAILED and CANCELLED.
        assertFalse(Host.refreshWork().get(0).getState().isFinished());
    }

    @Test
    public void removingTheLastWidgetCancelsTheChain() throws Exception {
        // No widget is placed in this test; the enable alone enqueues the chain, and the looper is
        // never idled, so the worker does not run.
        broadcast(PortfolioWidgetProvider.class, AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        assertEquals(WorkInfo.State.ENQUEUED, state());

        // The disable comes from the other kind's provider, yet it cancels the chain because no
        // widget of either kind is placed.
        broadcast(PortfolioWidgetSmallProvider.class, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertEquals(WorkInfo.State.CANCELLED, state());
    }

    @Test
    public void workManagerRunRedrawsPlacedWidgetsWithStaleState() throws Exception {
        Host.store(PortfolioWidgetTest.snapshot(true, 1).toString(), 0);
        int full = Host.place(PortfolioWidgetProvider.class, R.layout.widget_portfolio);
        Bitmap fresh = Host.bitmapOf(full, R.id.widget_canvas);
        // Rewriting the same snapshot as 50 minutes old leaves the shown bitmap unchanged; only a
        // redraw can show it as older than the 46 minutes that PortfolioWidgetTest already renders
        // as stale.
        Host.store(PortfolioWidgetTest.snapshot(true, 1).toString(), 50 * 60_000L);

        broadcast(PortfolioWidgetProvider.class, AppWidgetManager.ACTION_APPWIDGET_ENABLED);

        Host.await("worker redraws", () -> !Host.bitmapOf(full, R.id.widget_canvas).sameAs(fresh));
        assertTrue(PortfolioWidgetTest.count(fresh, true) > 0);
        // There are no up-coloured pixels after the run, so the worker redrew with the stale look
        // rather than producing just any other bitmap.
        assertEquals(0, PortfolioWidgetTest.count(Host.bitmapOf(full, R.id.widget_canvas), true));
        // A widget is still placed, so the worker's run leaves its chain alive for the next run.
        assertFalse(Host.refreshWork().get(0).getState().isFinished());
    }

    @Test
    public void workerCancelsItsChainWhenNoWidgetIsPlaced() throws Exception {
        // Nothing is placed here, so when the posted first run executes it finds no widget and
        // cancels the very chain it belongs to.
        broadcast(PortfolioWidgetProvider.class, AppWidgetManager.ACTION_APPWIDGET_ENABLED);

        Host.await("worker cancels the chain",
                () -> state() == WorkInfo.State.CANCELLED);
    }

    private WorkInfo.State state() {
        try {
            // Reads the first entry only. Any failure, including get(0) on an empty list, is
            // rethrown as AssertionError so this method fits inside a BooleanSupplier lambda,
            // which cannot throw checked exceptions.
            return Host.refreshWork().get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the AppWidget service sends a provider when the first or last widget of its kind comes or goes. */
    private void broadcast(Class<? extends AppWidgetProvider> provider, String action) throws Exception {
        // Each broadcast gets a new instance from the no-argument constructor.
        // AppWidgetProvider.onReceive then routes ENABLED to onEnabled and DISABLED to onDisabled,
        // with no widget id needed.
        provider.getDeclaredConstructor().newInstance().onReceive(app, new Intent(action));
    }
}
