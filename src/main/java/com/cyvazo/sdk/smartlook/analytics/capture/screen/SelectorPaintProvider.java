/*
 * Function object used as the lazy initializer for the touch overlay's highlight paint. Each
 * invoke builds a new green outline paint with a 5-pixel stroke, and the single INSTANCE is shared
 * by every lazy delegate that uses it.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.screen;

import android.graphics.Color;
import android.graphics.Paint;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SelectorPaintProvider extends Lambda implements Function0 {

    public static final SelectorPaintProvider INSTANCE = new SelectorPaintProvider();

    SelectorPaintProvider() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return createSelectorPaint();
    }

    public final Paint createSelectorPaint() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
        paint.setColor(Color.GREEN);
        return paint;
    }
}
