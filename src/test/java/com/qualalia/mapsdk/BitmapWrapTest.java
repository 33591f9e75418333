/*
 * Checks BitmapWrap under Robolectric: decoding a written PNG and a missing file, scaling with
 * rounding, and label bitmaps that grow with text length and font size.
 */
package com.qualalia.mapsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BitmapWrapTest {
    /**
     * Fresh folder for each test, removed afterwards, holding the PNG and the missing path.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void getBitmapDecodesAnImageFileAndGivesNullWithoutOne() throws Exception {
        File file = folder.newFile("icon.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 12x7 PNG gives a known size to check the decode against.
            Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap icon = BitmapWrap.getBitmap(file.getPath());
        assertEquals(12, icon.getWidth());
        assertEquals(7, icon.getHeight());
        // Nothing was written at missing.png, so decoding gives null rather than throwing.
        assertNull(BitmapWrap.getBitmap(folder.getRoot() + "/missing.png"));
    }

    @Test
    public void zoomScalesBothSides() {
        // 2.5 times 12x7 is 30x17.5; the height rounds up to 18.
        Bitmap zoomed = BitmapWrap.zoomBitmap(Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888), 2.5f);
        assertEquals(30, zoomed.getWidth());
        assertEquals(18, zoomed.getHeight());
    }

    @Test
    public void longerTextOrLargerFontGivesALargerBitmap() {
        Bitmap small = BitmapWrap.textAsBitmap("Hall", 20);
        // Longer text is compared by width only, since the height comes from the font metrics and
        // not from the characters.
        assertTrue(BitmapWrap.textAsBitmap("Hall of Music", 20).getWidth() > small.getWidth());
        Bitmap large = BitmapWrap.textAsBitmap("Hall", 40);
        assertTrue(large.getWidth() > small.getWidth() && large.getHeight() > small.getHeight());
    }
}
