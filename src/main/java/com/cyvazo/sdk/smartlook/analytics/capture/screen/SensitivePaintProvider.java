/*
 * Function object that lazily creates the screenshot mask paint. It builds a default Paint, which
 * fills shapes, coloured with ScreenshotMasker's mask colour as it stands at the moment of the
 * call.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.screen;

import android.graphics.Paint;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SensitivePaintProvider extends Lambda implements Function0 {

    public static final SensitivePaintProvider INSTANCE = new SensitivePaintProvider();

    SensitivePaintProvider() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return createSensitivePaint();
    }

    public final Paint createSensitivePaint() {
        Paint paint = new Paint();
        paint.setColor(ScreenshotMasker.INSTANCE.getMaskColor());
        return paint;
    }
}
