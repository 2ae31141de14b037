/*
 * Renders both widget kinds as the launcher would and checks the pictures. Each test writes a
 * snapshot to the plugin's preferences, places or updates a widget through Robolectric's
 * AppWidgetManager, and reads back the bitmap on the widget's canvas view. Renders are compared as
 * whole bitmaps against earlier ones and by counting pixels in the up or down colour, so a change
 * to layout or palette shows as a failed sameAs or count. full() and small() get a render of the
 * current snapshot by placing a new widget; refresh() redraws an existing widget so its resized
 * options stay in force. snapshot() and count() are shared with the refresh tests.
 */
package ir.alsatix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import java.io.ByteArrayOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The widgets as the launcher runs them: placed, updated and resized through AppWidgetManager. */
@RunWith(RobolectricTestRunner.class)
public class PortfolioWidgetTest {

    private static final long MINUTE = 60_000L;

    private Context app;

    @Before
    public void start() {
        app = Host.startProcess();
    }

    @Test
    public void fullWidgetDrawsSnapshotAtLauncherSize() throws Exception {
        // Rendered before anything is stored, so this is the empty state that later renders are
        // measured against.
        Bitmap empty = full();
        Host.store(snapshot(true, 3).toString(), 0);

        int id = Host.place(PortfolioWidgetProvider.class, R.layout.widget_portfolio);
        Bitmap drawn = Host.bitmapOf(id, R.id.widget_canvas);
        // No options are set yet, so the bitmap takes the provider's default size, the same 250 by
        // 180 handed to metrics below.
        assertEquals(250, drawn.getWidth());
        assertEquals(180, drawn.getHeight());
        assertFalse(drawn.sameAs(empty));
        assertTrue(count(drawn, true) > 0);

        // Width follows the new minimum width and height follows the new maximum height: 300 by
        // 220.
        resize(id, 300, 220);
        assertEquals(300, Host.bitmapOf(id, R.id.widget_canvas).getWidth());
        assertEquals(220, Host.bitmapOf(id, R.id.widget_canvas).getHeight());
    }

    @Test
    public void smallWidgetDrawsCompactSnapshotWithoutRows() throws Exception {
        int id = Host.place(PortfolioWidgetSmallProvider.class, R.layout.widget_portfolio_small);
        // Placed before any store, so this is the small empty state at 180 by 110.
        Bitmap empty = Host.bitmapOf(id, R.id.widget_canvas_s);
        assertEquals(180, empty.getWidth());
        assertEquals(110, empty.getHeight());

        Host.store(snapshot(true, 0).toString(), 0);
        Bitmap noRows = small();
        Host.store(snapshot(true, 3).toString(), 0);
        Bitmap withRows = small();
        assertFalse(withRows.sameAs(empty));
        // Three holdings draw exactly as zero do, so the small kind leaves the rows out, though
        // the snapshot still replaces the empty state.
        assertTrue(withRows.sameAs(noRows));
    }

    @Test
    public void tapOpensPortfolioRouteInMainActivity() throws Exception {
        int id = Host.place(PortfolioWidgetProvider.class, R.layout.widget_portfolio);

        // The click fires the PendingIntent set on the canvas view, which Robolectric records as a
        // started activity.
        shadowOf(Host.manager()).getViewFor(id).findViewById(R.id.widget_canvas).performClick();

        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("ir.alsatix.app://open?route=/portfolio"), open.getData());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Masking only checks that both flags are set; other flags may be present too.
        assertEquals(flags, open.getFlags() & flags);
        // Launching MainActivity with that intent hands its data URI to the bridge unchanged.
        assertEquals(open.getData(), Host.startApp(open).getBridge().getIntentUri());
    }

    @Test
    public void pnlColourFollowsDirectionUntilStaleAndSnapshotExpires() throws Exception {
        Bitmap empty = full();
        Host.store(snapshot(true, 1).toString(), 0);
        Bitmap up = full();
        assertTrue(count(up, true) > 0);
        assertEquals(0, count(up, false));

        Host.store(snapshot(false, 1).toString(), 0);
        Bitmap down = full();
        assertTrue(count(down, false) > 0);
        assertEquals(0, count(down, true));

        // At 46 minutes old the snapshot is still drawn, so it is not the empty state, but it uses
        // neither direction colour.
        Host.store(snapshot(true, 1).toString(), 46 * MINUTE);
        Bitmap stale = full();
        assertFalse(stale.sameAs(empty));
        assertEquals(0, count(stale, true) + count(stale, false));

        // 24 * 60 minutes is one day. One minute more, 86,460,000 ms in all, and the snapshot is
        // dropped and drawn exactly like the empty state.
        Host.store(snapshot(true, 1).toString(), 24 * 60 * MINUTE + MINUTE);
        assertTrue(full().sameAs(empty));
    }

    @Test
    public void holdingsCapAtThreeRowsAndBadLogoFallsBackToTile() throws Exception {
        int id = Host.place(PortfolioWidgetProvider.class, R.layout.widget_portfolio);
        // 400 dp of height leaves room for more rows than the cap, so a missing fourth row comes
        // from the cap and not from a lack of space.
        resize(id, 250, 400);
        Host.store(snapshot(true, 2).toString(), 0);
        Bitmap two = Host.bitmapOf(id, R.id.widget_canvas);
        Host.store(snapshot(true, 3).toString(), 0);
        Bitmap three = refresh(id);
        Host.store(snapshot(true, 4).toString(), 0);
        assertFalse(three.sameAs(two));
        // The fourth holding changes nothing, which shows that rows stop at three.
        assertTrue(refresh(id).sameAs(three));

        JSONObject logo = snapshot(true, 1);
        logo.getJSONArray("holdings").getJSONObject(0).put("logo", "%%% not base64 %%%");
        Host.store(logo.toString(), 0);
        Bitmap badLogo = refresh(id);
        logo.getJSONArray("holdings").getJSONObject(0).remove("logo");
        Host.store(logo.toString(), 0);
        // An undecodable logo draws the same as no logo at all, which is the fallback tile.
        assertTrue(refresh(id).sameAs(badLogo));
        logo.getJSONArray("holdings").getJSONObject(0).put("logo", png());
        Host.store(logo.toString(), 0);
        // A decodable PNG replaces the tile, so the render changes.
        assertFalse(refresh(id).sameAs(badLogo));
    }

    @Test
    public void metricsUseLauncherOptionsElseDefaultsAndCapLongerSideAt512() {
        int id = Host.place(PortfolioWidgetProvider.class, R.layout.widget_portfolio);
        float d = app.getResources().getDisplayMetrics().density;
        // With no options, metrics uses the defaults of 250 by 180 dp times the display density d.
        // The third value, pixels per dp, is d itself.
        assertArrayEquals(new float[]{250 * d, 180 * d, d},
                PortfolioWidgetProvider.metrics(app, Host.manager(), id, 250, 180), 0.01f);

        resize(id, 300, 1024);
        // The launcher's 300 by 1024 dp wins over the defaults. The longer side, 1024, is cut to
        // 512, so the scale becomes 512 / 1024 = 0.5 and the width becomes 300 * 0.5 = 150.
        assertArrayEquals(new float[]{150, 512, 512 / 1024f},
                PortfolioWidgetProvider.metrics(app, Host.manager(), id, 250, 180), 0.01f);
    }

    /** A full widget placed now, as the launcher shows it. */
    private Bitmap full() {
        // Each call places a new widget, so its render comes from the placement's onUpdate with
        // the stored snapshot at the default size.
        return Host.bitmapOf(Host.place(PortfolioWidgetProvider.class, R.layout.widget_portfolio),
                R.id.widget_canvas);
    }

    private Bitmap small() {
        return Host.bitmapOf(Host.place(PortfolioWidgetSmallProvider.class, R.layout.widget_portfolio_small),
                R.id.widget_canvas_s);
    }

    /**
     * Redraws the same widget through onUpdate, so sizes set by resize stay in force, unlike
     * full().
     */
    private Bitmap refresh(int id) {
        Host.update(id);
        return Host.bitmapOf(id, R.id.widget_canvas);
    }

    /** The launcher resizes the widget: new options, then the options-changed broadcast. */
    private void resize(int id, int minWidthDp, int maxHeightDp) {
        Bundle options = new Bundle();
        // Only min width and max height are set; the size checks above show that these two drive
        // the bitmap's width and height.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeightDp);
        Host.manager().updateAppWidgetOptions(id, options);
        // Delivered straight to the placed provider. Its AppWidgetProvider.onReceive forwards it
        // to onAppWidgetOptionsChanged because both the id and options extras are present.
        shadowOf(Host.manager()).getAppWidgetProviderFor(id).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    }

    /**
     * Builds the snapshot shape the renderer reads: a ts string, the total and PnL labels and an
     * up flag, plus one row per holding.
     */
    static JSONObject snapshot(boolean up, int holdings) throws Exception {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < holdings; i++) {
            // Each row's labels end in its index, so rows differ on screen; every row shares the
            // snapshot's direction.
            rows.put(new JSONObject().put("sym", "SYM" + i).put("valueLabel", "۱۰۰٬۰۰" + i)
                    .put("pctLabel", "۱٫" + i + "٪").put("up", up));
        }
        return new JSONObject().put("ts", "14:05").put("totalLabel", "۱۲٬۵۰۰٬۰۰۰").put("up", up)
                .put("pnlPctLabel", "۴٫۲٪").put("pnlLabel", "۵۰۰٬۰۰۰").put("holdings", rows);
    }

    /** Pixels in the renderer's up (green) or down (red) colour. */
    static int count(Bitmap b, boolean green) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y);
                int r = Color.red(c), g = Color.green(c), bl = Color.blue(c);
                // Green needs G above R by more than 60 and above B by more than 30. Red needs R
                // above G by more than 80 and above B by more than 60. For example, (40, 200, 100)
                // counts as green, while grey (128, 128, 128) counts as neither.
                if (green ? g > r + 60 && g > bl + 30 : r > g + 80 && r > bl + 60) n++;
            }
        }
        return n;
    }

    private static String png() {
        // An 8 by 8 opaque bitmap is compressed to PNG and encoded as Base64 without line breaks,
        // giving a logo that decodes.
        Bitmap logo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.rgb(255, 160, 0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
