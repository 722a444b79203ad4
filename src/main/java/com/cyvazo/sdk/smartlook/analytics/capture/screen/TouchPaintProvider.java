/*
 * Function object that TouchPaintProvider's lazy delegate uses to build the touch-point paint, a
 * magenta outline with a 5-pixel stroke. Each invoke creates a new paint.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.screen;

import android.graphics.Color;
import android.graphics.Paint;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class TouchPaintProvider extends Lambda implements Function0 {

    public static final TouchPaintProvider INSTANCE = new TouchPaintProvider();

    TouchPaintProvider() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return createTouchPaint();
    }

    public final Paint createTouchPaint() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
        paint.setColor(Color.MAGENTA);
        return paint;
    }
}
