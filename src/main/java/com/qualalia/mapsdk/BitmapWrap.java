/*
 * Makes bitmaps for the engine: decodes icon files, rescales a bitmap and renders a text label
 * onto a tight transparent bitmap.
 */
package com.qualalia.mapsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Images for the engine, made on MapHandler's worker threads: icons read from files and labels
 * drawn from text.
 */
class BitmapWrap {
    /**
     * Gives null when the file is missing or cannot be decoded.
     */
    static Bitmap getBitmap(String res) {
        return BitmapFactory.decodeFile(res);
    }

    /**
     * Each side is rounded on its own: 12x7 at 2.5 gives 30x17.5, rounded to 30x18.
     */
    static Bitmap zoomBitmap(Bitmap bm, float scale) {
        int width = Math.round(bm.getWidth() * scale);
        int height = Math.round(bm.getHeight() * scale);
        return Bitmap.createScaledBitmap(bm, width, height, true);
    }

    /**
     * Width is the measured text and height the ascent-to-descent span, both rounded up; the
     * baseline sits at -ascent so the tops of tall glyphs stay inside.
     */
    static Bitmap textAsBitmap(String text, int fontSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(fontSize);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = (int) Math.ceil(paint.measureText(text));
        int height = (int) Math.ceil(metrics.descent - metrics.ascent);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }
}
