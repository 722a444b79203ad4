/*
 * Prepares captured screen frames for video. It walks the view tree to collect the screen
 * rectangles of sensitive views and of sensitive regions reported for WebViews, then paints those
 * rectangles over a bitmap with a solid paint that is created lazily. It also computes a target
 * video size and rotates and scales frames to it. collectRects builds the rectangle maps that
 * drawMasks consumes; they are keyed by ViewMapKey so that the same view can be matched across two
 * maps. The mask colour is shared static state: the paint provider reads it when the paint is
 * first built, and setMaskColor later updates both the field and the paint.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyvazo.sdk.smartlook.analytics.video.handlers.ScreenLifecycleHandler;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;
import com.cyvazo.sdk.smartlook.util.DeviceMetrics;
import com.cyvazo.sdk.smartlook.util.LogFormatter;
import com.cyvazo.sdk.smartlook.util.Logger;
import com.cyvazo.sdk.smartlook.util.WebViewRectFinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ScreenshotMasker {

    public static final ScreenshotMasker INSTANCE = new ScreenshotMasker();

    private static final String TAG = VideoSize.class.getSimpleName();

    /**
     * The paint is built on first use by SensitivePaintProvider, using whatever maskColor holds at
     * that moment. A later colour change reaches the paint only through setMaskColor.
     */
    private static final Lazy sensitivePaintDelegate = LazyKt.lazy(SensitivePaintProvider.INSTANCE);
    private static int maskColor = Color.BLACK;

    private ScreenshotMasker() { }

    /**
     * Half the screen height, capped at 720. A 1920-pixel-tall screen gives min(960, 720) = 720,
     * and a 1280-pixel one gives 640.
     */
    private final int computeMaxDimension() {
        return Math.min(DeviceMetrics.getScreenHeight() / 2, 720);
    }

    public final int getMaskColor() {
        return maskColor;
    }

    /**
     * Height is always the capped dimension, and width is that dimension times the screen aspect
     * ratio. With rotation 0 and a 1080x1920 screen size, the ratio is 1080/1920 = 0.5625, giving
     * (int)(0.5625 * 720) = 405 by 720. The ratio comes from the lifecycle handler's screen size,
     * while the cap comes from DeviceMetrics.
     */
    public final VideoSize getMaxVideoSize() {
        ScreenLifecycleHandler screenHandler = ScreenInfo.BusinessDependencies.getScreenLifecycleHandler();
        Integer rotation = DeviceMetrics.getRotation();
        float ratio;
        int maxDimension;
        // Rotation 0 (Surface.ROTATION_0) uses width/height as the ratio; any other rotation or
        // null uses height/width.
        if (rotation == null || rotation.intValue() != 0) {
            ratio = (float) screenHandler.getScreenSize().y / screenHandler.getScreenSize().x;
            maxDimension = computeMaxDimension();
        } else {
            ratio = (float) screenHandler.getScreenSize().x / screenHandler.getScreenSize().y;
            maxDimension = computeMaxDimension();
        }
        VideoSize videoSize = new VideoSize((int) (ratio * maxDimension), computeMaxDimension());
        Logger.info(-1, TAG, "Max video size: " + LogFormatter.formatJson(videoSize));
        return videoSize;
    }

    /**
     * Goes through getSensitivePaint, which creates the paint first if it does not exist yet, so
     * the new colour reaches both the paint and later reads of maskColor.
     */
    public final void setMaskColor(int color) {
        getSensitivePaint().setColor(color);
        maskColor = color;
    }

    /**
     * Paints every collected rectangle onto the given bitmap in place and returns that same
     * bitmap. A key present in both maps is drawn once, using the rect ViewUtils.getCommonRect
     * builds from its two entries. A key present in only one map is drawn with its own rect. Empty
     * maps leave the bitmap untouched.
     */
    public static final Bitmap drawMasks(
            Bitmap bitmap, Map<ViewMapKey, Rect> maskRects, Map<ViewMapKey, Rect> hintRects) {
        Canvas canvas = new Canvas(bitmap);
        List<Rect> rects = new ArrayList<>();
        List<ViewMapKey> mergedKeys = new ArrayList<>();

        // Pairwise scan over both maps, so the cost grows with the product of their sizes. Map
        // keys are unique, so each shared key is merged exactly once.
        for (Map.Entry<ViewMapKey, Rect> maskViewEntry : maskRects.entrySet()) {
            for (Map.Entry<ViewMapKey, Rect> hintViewEntry : hintRects.entrySet()) {
                if (Intrinsics.areEqual(maskViewEntry.getKey(), hintViewEntry.getKey())) {
                    Rect commonRect = ViewUtils.getCommonRect(maskViewEntry.getValue(), hintViewEntry.getValue());
                    rects.add(commonRect);

                    mergedKeys.add(maskViewEntry.getKey());
                }
            }
        }

        // Adds only the mask rects whose key was not merged above, so a shared key contributes
        // just its common rect and not its full mask rect.
        Iterator<Map.Entry<ViewMapKey, Rect>> it = maskRects.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<ViewMapKey, Rect> maskEntry = it.next();
            boolean isRemoved = false;
            for (ViewMapKey mergedKey : mergedKeys) {
                if (Intrinsics.areEqual(maskEntry.getKey(), mergedKey)) {
                    isRemoved = true;
                    break;
                }
            }
            if (!isRemoved) {
                rects.add(maskEntry.getValue());
            }
        }

        // Applies the same filter to the hint rects.
        it = hintRects.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ViewMapKey, Rect> hintEntry = it.next();
            boolean isRemoved = false;
            for (ViewMapKey mergedKey : mergedKeys) {
                if (Intrinsics.areEqual(hintEntry.getKey(), mergedKey)) {
                    isRemoved = true;
                    break;
                }
            }
            if (!isRemoved) {
                rects.add(hintEntry.getValue());
            }
        }

        Iterator<Rect> rectIterator = rects.iterator();
        while (rectIterator.hasNext()) {
            canvas.drawRect(rectIterator.next(), INSTANCE.getSensitivePaint());
        }
        return bitmap;
    }

    /**
     * Fills a LinkedHashMap depth-first, so entries keep view-tree order, then returns a copy made
     * by MapsKt.toMap. The root itself is never tested; only its descendants are.
     */
    public static final Map<ViewMapKey, Rect> collectRects(
            ViewGroup rootView,
            List<? extends WeakReference<View>> weakHintViews,
            List<? extends WeakReference<View>> weakMaskViews,
            List<? extends Class<?>> sensitiveClasses) {
        LinkedHashMap<ViewMapKey, Rect> collectedRects = new LinkedHashMap<>();
        INSTANCE.collectRectsInto(rootView, weakHintViews, weakMaskViews, sensitiveClasses, collectedRects);
        return MapsKt.toMap(collectedRects);
    }

    /**
     * Depth-first walk over the children of rootView. An invisible child is skipped together with
     * its whole subtree. A sensitive child is stored under (view, null) with its view rect.
     * Otherwise, a WebView child adds one entry per sensitive rect, keyed (view, 0), (view, 1) and
     * so on. ViewGroups are then recursed into, except sensitive ones that clip their children on
     * API 18 and above.
     */
    private final void collectRectsInto(
            ViewGroup rootView,
            List<? extends WeakReference<View>> weakHintViews,
            List<? extends WeakReference<View>> weakMaskViews,
            List<? extends Class<?>> sensitiveClasses,
            Map<ViewMapKey, Rect> targetMap
    ) {
        int childCount = rootView.getChildCount();

        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            boolean isSpecialView;
            View childView = rootView.getChildAt(childIndex);

            if (SensitivityChecker.isVisible(childView)) {
                isSpecialView = SensitivityChecker.isSensitive(childView, weakHintViews, weakMaskViews, sensitiveClasses);

                if (isSpecialView) {
                    // Flag 2 forces the index to null, which marks a whole-view entry.
                    targetMap.put(new ViewMapKey(childView, null, 2, null), ViewUtils.getViewRect(childView));

                    // children clipped to an already masked parent need no masks of their own
                    if ((Build.VERSION.SDK_INT >= 18) &&
                            (childView instanceof ViewGroup) &&
                            ((ViewGroup) childView).getClipChildren()) {
                        continue;
                    }
                } else if (childView instanceof WebView) {
                    Iterator<Rect> rectIterator = WebViewRectFinder.INSTANCE.getSensitiveRects((WebView) childView).iterator();
                    int regionIndex = 0;

                    while (rectIterator.hasNext()) {
                        Rect rect = rectIterator.next();
                        // The running index keeps several regions of one WebView apart as distinct
                        // keys.
                        targetMap.put(new ViewMapKey(childView, Integer.valueOf(regionIndex++)), rect);
                    }
                }

                if (childView instanceof ViewGroup) {
                    collectRectsInto((ViewGroup) childView, weakHintViews, weakMaskViews, sensitiveClasses, targetMap);
                }
            }
        }
    }

    /**
     * Only 90 and 270 produce a new rotated bitmap; any other value, including 0 and 180, returns
     * the input instance itself. The rotation swaps the sides, so 1080x1920 becomes 1920x1080,
     * with filtering on.
     */
    public final Bitmap rotateBitmap(Bitmap frame, int degrees) {
        if (degrees != 90 && degrees != 270) {
            return frame;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate((float) degrees);
        return Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
    }

    /**
     * Returns a new bitmap of exactly the given size, with filtering. The aspect ratio is not
     * adjusted here, so a size from computeScaledSize is what keeps the frame's proportions.
     */
    public final Bitmap scaleBitmap(Bitmap frame, VideoSize videoSize) {
        return Bitmap.createScaledBitmap(frame, videoSize.getWidth(), videoSize.getHeight(), true);
    }

    /**
     * Fits the frame's aspect ratio inside videoSize. If the box is relatively wider than the
     * frame, width shrinks to height * frameRatio; otherwise height becomes width / frameRatio.
     * For example, box 405x720 and frame 1080x1920 both have ratio 0.5625, so the else branch
     * keeps 405 by 720, which alignment turns into 400x720.
     */
    public final VideoSize computeScaledSize(VideoSize videoSize, Bitmap frame) {
        float frameRatio = ((float) frame.getWidth()) / ((float) frame.getHeight());
        float newRatio = ((float) videoSize.getWidth()) / ((float) videoSize.getHeight());

        int newWidth = videoSize.getWidth();
        int newHeight = videoSize.getHeight();

        if (newRatio > frameRatio) {
            newWidth = (int) (((float) videoSize.getHeight()) * frameRatio);
        } else {
            newHeight = (int) (((float) videoSize.getWidth()) / frameRatio);
        }

        return alignToBlockSize(newWidth, newHeight);
    }

    /**
     * Rounds an odd side up to even, then down to a multiple of 16. The even step matters when the
     * remainder is 15: 415 becomes 416 and stays 416, whereas 415 alone would drop to 400. Sides
     * of 14 or less end up as 0.
     */
    private final VideoSize alignToBlockSize(int width, int height) {
        if (width % 2 == 1) {
            width++;
        }
        if (height % 2 == 1) {
            height++;
        }
        int newVideoWidth = width - (width % 16);
        int newVideoHeight = height - (height % 16);

        return new VideoSize(newVideoWidth, newVideoHeight);
    }

    /**
     * Reads through the lazy delegate, so the first call creates the paint.
     */
    private final Paint getSensitivePaint() {
        return (Paint) sensitivePaintDelegate.getValue();
    }

    /**
     * Map key for one masked area: either a whole view (index null) or one indexed region inside a
     * view. Equality compares both view and index. The hash is view.hashCode() * 31 plus the
     * index, with 0 for a null index, so (v, null) and (v, 0) share a hash but are not equal. The
     * view must be non-null for hashCode.
     */
    public static final class ViewMapKey {
        private final View view;
        private final Integer index;

        public ViewMapKey(View view, Integer index) {
            this.view = view;
            this.index = index;
        }

        public final View getView() {
            return view;
        }

        public final Integer getIndex() {
            return index;
        }

        @Override
        public final boolean equals(Object other) {
            if (other != null && (other instanceof ViewMapKey)) {
                ViewMapKey otherKey = (ViewMapKey) other;
                if (Intrinsics.areEqual(this.view, otherKey.view) && Intrinsics.areEqual(this.index, otherKey.index)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public final int hashCode() {
            int viewHash = this.view.hashCode() * 31;
            Integer index = this.index;
            return viewHash + (index != null ? index.intValue() : 0);
        }

        /**
         * Default-arguments constructor: bit 2 of mask replaces index with null, and other bits
         * have no effect.
         */
        public ViewMapKey(View view, Integer index, int mask, DefaultConstructorMarker marker) {
            this(view, (mask & 2) != 0 ? null : index);
        }

        /**
         * Bit 1 keeps the current view and bit 2 keeps the current index in place of the passed
         * values.
         */
        public static ViewMapKey copy$default(
                ViewMapKey viewMapKey, View view, Integer num, int mask, Object unused) {
            return viewMapKey.copy((mask & 1) != 0 ? viewMapKey.view : view, (mask & 2) != 0 ? viewMapKey.index : num);
        }

        public final ViewMapKey copy(View view, Integer index) {
            return new ViewMapKey(view, index);
        }

        public final View getMapView() {
            return this.view;
        }

        public final Integer getMapIndex() {
            return this.index;
        }

        @Override
        public final String toString() {
            return "ViewMapKey(view=" + this.view + ", index=" + this.index + ")";
        }
    }
}
