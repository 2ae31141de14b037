package ir.alsatix.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Base64;

import androidx.core.content.res.ResourcesCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws the portfolio widget bitmap. Fonts are loaded from res/font/
 * (Yekan Bakh, bundled in the APK), with system fonts as fallback.
 */
class PortfolioWidgetRenderer {

    // ── palette ───────────────────────────────────────────────────────────
    private static final int NAVY  = 0xFF2C3E50;
    private static final int NAVY2 = 0xFF334757;
    private static final int TEXT  = 0xFFFFFFFF;
    private static final int MUTED = 0xFF9FB0BF;
    private static final int DIVIDER = 0x33FFFFFF;
    private static final int CHIP = 0x1AFFFFFF;      // pnl-pct chip glass
    private static final int UP = 0xFF22C55E;
    private static final int DOWN = 0xFFF04D5A;
    private static final int STALE = MUTED;
    private static final int FALLBACK = 0x22FFFFFF;  // logo tile when no image

    // ── freshness ──────────────────────────────────────────────────────────
    static final long STALE_AFTER_MS = 45L * 60_000L;                 // 45 min
    /**
     * Both thresholds are inclusive (>=). A never-written or clock-skewed snapshot has age
     * Long.MAX_VALUE and always counts as expired.
     */
    static final long EXPIRE_AFTER_MS = 24L * 60L * 60_000L;          // abandoned >24h

    /** @param data decoded JSON from prefs "portfolio"; may be null/expired.
     * @param ageMs ms since the snapshot was written (Long.MAX_VALUE if never).
     * @param compact true = small variant (header + total + pill, no holdings).
     */
    static Bitmap render(Context context, JSONObject data, long ageMs,
                         int w, int h, float d, boolean compact) {
        boolean expired = ageMs >= EXPIRE_AFTER_MS;
        // Expiry hides even a present snapshot, so abandoned data is never shown.
        JSONObject snap = expired ? null : data;
        boolean stale = ageMs >= STALE_AFTER_MS;

        // ── Fonts — Yekan Bakh from res/font/; system fonts stay as
        // fallback if loading ever fails.
        Typeface bold, reg;
        try {
            bold = ResourcesCompat.getFont(context, R.font.yekan_bakh_bold);
            reg = ResourcesCompat.getFont(context, R.font.yekan_bakh_regular);
        } catch (Exception ignored) {
            bold = Typeface.DEFAULT_BOLD;
            reg = Typeface.DEFAULT;
        }
        // getFont can return null without throwing, so this covers that case too.
        if (bold == null) bold = Typeface.DEFAULT_BOLD;
        if (reg == null) reg = Typeface.DEFAULT;

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        // ── background gradient (NAVY2 top → NAVY bottom) ─────────────
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setShader(new LinearGradient(
                0, 0, 0, h, NAVY2, NAVY, Shader.TileMode.CLAMP));
        // The corner radius scales with d, so a shrunk bitmap keeps its proportions.
        c.drawRoundRect(new RectF(0, 0, w, h), 20 * d, 20 * d, bg);

        float pad = (compact ? 14 : 18) * d;
        float y = pad;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Empty state — no snapshot / expired
        if (snap == null) {
            setFont(p, reg, 13 * d, MUTED, Paint.Align.CENTER);
            c.drawText("برای نمایش پرتفوی، اپ را باز کنید",
                    w / 2f, h / 2f + textMid(p), p);
            return bmp;
        }

        // ── header: "پرتفوی من" RTL + ts LTR ────────────────────────────
        setFont(p, bold, 14 * d, TEXT, Paint.Align.RIGHT);
        // Subtracting the ascent puts the top of the glyphs at y instead of the baseline.
        float headBase = y - p.getFontMetrics().ascent;
        c.drawText("پرتفوی من", w - pad, headBase, p);
        setFont(p, reg, 11 * d, STALE, Paint.Align.LEFT);
        c.drawText(stale ? "به\u200cروز نیست" : snap.optString("ts", ""), pad, headBase, p);
        y += lineHeight(p) + 10 * d;

        // ── label «ارزش دارایی» ────────────────────────────────────────
        setFont(p, reg, 11 * d, MUTED, Paint.Align.RIGHT);
        c.drawText("ارزش دارایی", w - pad, y - p.getFontMetrics().ascent, p);
        y += lineHeight(p) + 3 * d;

        // ── total + «ریال» + P&L pill ─────────────────────────────────
        float totalSize = (compact ? 22 : 25) * d;
        setFont(p, bold, totalSize, TEXT, Paint.Align.RIGHT);
        Paint.FontMetrics tfm = p.getFontMetrics();
        float totalBase = y - tfm.ascent;
        String totalLabel = snap.optString("totalLabel", "—");
        c.drawText(totalLabel, w - pad, totalBase, p);
        // «ریال» just left of the total digits
        float totalW = p.measureText(totalLabel);
        setFont(p, reg, 12 * d, MUTED, Paint.Align.RIGHT);
        // The text is right-aligned, so the currency label ends 4dp to the left of the total's
        // left edge.
        c.drawText("ریال", w - pad - totalW - 4 * d, totalBase, p);

        // P&L chip — colored by direction; muted when stale or unknown.
        boolean hasPnl = snap.has("up") && !snap.isNull("up");
        boolean up = hasPnl && snap.optBoolean("up", false);
        int pnlColor = hasPnl && !stale ? (up ? UP : DOWN) : MUTED;
        String pct = snap.optString("pnlPctLabel", "");
        setFont(p, bold, 11 * d, pnlColor, Paint.Align.LEFT);
        float pctW = p.measureText(pct);
        float chipH = 17 * d, chipPadX = 7 * d;
        // The chip's bottom sits 3dp below the total's baseline.
        float chipTop = totalBase - chipH + 3 * d;
        RectF chip = new RectF(pad, chipTop, pad + pctW + 2 * chipPadX, chipTop + chipH);
        Paint chipP = new Paint(Paint.ANTI_ALIAS_FLAG);
        chipP.setColor(CHIP);
        c.drawRoundRect(chip, 8 * d, 8 * d, chipP);
        c.drawText(pct, chip.left + chipPadX, chip.centerY() + textMid(p), p);

        // signed P&L amount to the right of the chip
        setFont(p, reg, 12 * d, pnlColor, Paint.Align.LEFT);
        // Uses U+2212 MINUS SIGN, not a hyphen.
        String sign = hasPnl ? (up ? "+ " : "\u2212 ") : "";
        c.drawText(sign + snap.optString("pnlLabel", ""),
                chip.right + 6 * d, chip.centerY() + textMid(p), p);

        y = totalBase + tfm.descent + (compact ? 8 : 14) * d;
        // Compact mode stops after the pill row.
        if (compact) return bmp;

        // ── divider ────────────────────────────────────────────────────
        Paint dv = new Paint();
        dv.setColor(DIVIDER);
        // The divider is at least 1px thick, even when d < 1.
        c.drawRect(pad, y, w - pad, y + Math.max(1, d), dv);
        y += 6 * d;

        // ── up to 3 holding rows ───────────────────────────────────────
        JSONArray hs = snap.optJSONArray("holdings");
        int n = hs == null ? 0 : Math.min(hs.length(), 3);
        float rowH = 30 * d;
        float logo = 26 * d;
        for (int i = 0; i < n; i++) {
            // Rows stop once the next one would cross into the bottom padding, so fewer than three
            // rows can appear on short widgets.
            if (y + rowH > h - pad) break;
            JSONObject hj = hs.optJSONObject(i);
            // A null entry is skipped without advancing y, so the next holding takes its slot.
            if (hj == null) continue;
            float mid = y + rowH / 2f;

            // logo tile at the RIGHT of the row
            RectF logoRect = new RectF(w - pad - logo, mid - logo / 2f,
                    w - pad, mid + logo / 2f);
            Bitmap lg = decode(hj.optString("logo", null));
            if (lg != null) {
                // save/restore confines the rounded clip to this logo only.
                c.save();
                Path clip = new Path();
                clip.addRoundRect(logoRect, 6 * d, 6 * d, Path.Direction.CW);
                c.clipPath(clip);
                c.drawBitmap(lg, null, logoRect,
                        new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                c.restore();
            } else {
                Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG);
                lp.setColor(FALLBACK);
                c.drawRoundRect(logoRect, 6 * d, 6 * d, lp);
            }

            // symbol to the LEFT of the logo; its baseline is shared by the row
            setFont(p, bold, 13 * d, TEXT, Paint.Align.RIGHT);
            float rowBase = mid + textMid(p);
            // The symbol is capped at 40% of the bitmap width.
            String sym = ellipsize(p, hj.optString("sym", ""), w * 0.40f);
            c.drawText(sym, logoRect.left - 9 * d, rowBase, p);

            // percent change — same up/down coloring as the header P&L.
            boolean rowHasPnl = hj.has("up") && !hj.isNull("up");
            boolean rowUp = rowHasPnl && hj.optBoolean("up", false);
            setFont(p, reg, 12 * d, rowHasPnl && !stale ? (rowUp ? UP : DOWN) : MUTED, Paint.Align.LEFT);
            c.drawText(hj.optString("pctLabel", ""), pad, rowBase, p);

            // value label, right-aligned at 56% of the width
            setFont(p, reg, 12 * d, MUTED, Paint.Align.RIGHT);
            // The right edge of the value label sits at 56% of the width, between the left-aligned
            // percent and the symbol.
            c.drawText(hj.optString("valueLabel", ""), w * 0.56f, rowBase, p);

            y += rowH;
        }
        return bmp;
    }

    private static void setFont(Paint p, Typeface tf, float size, int color, Paint.Align al) {
        p.setTypeface(tf); p.setTextSize(size); p.setColor(color); p.setTextAlign(al);
    }

    /** Line advance from the paint's metrics. */
    private static float lineHeight(Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        // Leading is ignored. This is just the ascent magnitude plus the descent.
        return -fm.ascent + fm.descent;
    }

    /** Baseline offset that vertically centers a line (relative to its centerY). */
    private static float textMid(Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        // Example: ascent -12 and descent 3 give (12 - 3) / 2 = 4.5. Placing the baseline at
        // centerY + 4.5 centers the glyph box on centerY.
        return (-fm.ascent - fm.descent) / 2f;
    }

    private static String ellipsize(Paint p, String s, float maxW) {
        if (s == null) return "";
        if (p.measureText(s) <= maxW) return s;
        while (s.length() > 1 && p.measureText(s + "\u2026") > maxW) s = s.substring(0, s.length() - 1);
        return s + "\u2026";
    }

    private static Bitmap decode(String b64) {
        // Null or empty input gives the fallback tile.
        if (b64 == null || b64.isEmpty()) return null;
        try {
            byte[] b = Base64.decode(b64, Base64.DEFAULT);
            // Undecodable image bytes give null. Invalid Base64 throws and is caught below.
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (Exception e) {
            return null;
        }
    }
}
