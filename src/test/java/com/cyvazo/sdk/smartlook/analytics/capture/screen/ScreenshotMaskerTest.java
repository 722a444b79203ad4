/*
 * Checks the screenshot masking helpers on a coded activity. Hit testing and rect collection skip
 * an invisible view, and drawMasks paints only the collected rect. A key found in both rect maps
 * is painted once, over the bounding union of its two rects.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import com.cyvazo.sdk.smartlook.Smartlook;
import com.cyvazo.sdk.smartlook.TestSupport;
import com.cyvazo.sdk.smartlook.analytics.capture.screen.ScreenshotMasker.ViewMapKey;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotMaskerTest {

    @Test
    public void invisibleViewsAreNotHitNorMaskedAndOnlySensitiveRectIsPainted() {
        TestSupport.ScreenActivity a = Robolectric.buildActivity(TestSupport.ScreenActivity.class).setup().get();
        // Taken before the button is hidden, so the centre still points at where the button sits.
        Rect buttonRect = ViewUtils.getViewRect(a.button);
        a.button.setVisibility(View.INVISIBLE);
        assertSame(a.layout, ViewUtils.findViewAt(a.layout, buttonRect.centerX(), buttonRect.centerY()));

        // The invisible button passed in the second list adds no entry; only the field, keyed with
        // a null second part, remains.
        Map<ViewMapKey, Rect> rects = ScreenshotMasker.collectRects(a.layout,
                List.of(new WeakReference<>(a.field)), List.of(new WeakReference<>(a.button)), List.of());
        Rect field = ViewUtils.getViewRect(a.field);
        assertEquals(Map.of(new ViewMapKey(a.field, null), field), rects);

        // The red check below expects this call to set the paint that drawMasks uses.
        Smartlook.INSTANCE.setLogLevel(Color.RED);
        // Sized to the button's bottom-right corner plus 10 px so every view centre read below
        // lies inside the bitmap; the white fill makes unpainted pixels plain.
        Bitmap bmp = Bitmap.createBitmap(buttonRect.right + 10, buttonRect.bottom + 10, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        ScreenshotMasker.drawMasks(bmp, rects, Map.of());
        assertEquals(Color.RED, bmp.getPixel(field.centerX(), field.centerY()));
        Rect label = ViewUtils.getViewRect(a.label);
        assertEquals(Color.WHITE, bmp.getPixel(label.centerX(), label.centerY()));
        assertEquals(Color.WHITE, bmp.getPixel(buttonRect.centerX(), buttonRect.centerY()));
    }

    @Test
    public void keyInBothMapsIsPaintedOnceAsUnion() {
        // Alpha 0x80 over white keeps red at 0xFF and brings green to about 255 × (1 − 128/255) ≈
        // 127, inside the 100 to 160 window checked last. A second coat would bring green near 63,
        // so the window proves a single paint.
        ScreenshotMasker.INSTANCE.setMaskColor(0x80FF0000);
        Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        ViewMapKey key = new ViewMapKey(new View(Robolectric.buildActivity(TestSupport.ScreenActivity.class).get()), null);
        ScreenshotMasker.drawMasks(bmp, Map.of(key, new Rect(0, 0, 10, 10)), Map.of(key, new Rect(20, 20, 30, 30)));
        // (15, 5) lies between the two 10 px rects; finding it painted means the mask covers their
        // union (0, 0, 30, 30), not each rect alone.
        int gap = bmp.getPixel(15, 5);
        assertEquals(0xFF, Color.red(gap));
        assertEquals(gap, bmp.getPixel(5, 5));
        assertEquals(gap, bmp.getPixel(25, 25));
        // (35, 35) is outside the union and must stay white.
        assertEquals(Color.WHITE, bmp.getPixel(35, 35));
        assertEquals(true, Color.green(gap) > 100 && Color.green(gap) < 160);
    }
}
