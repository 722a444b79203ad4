package com.cyvazo.sdk.smartlook.analytics.capture.screen;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Decides which views are drawn and which are masked.
 */
public final class SensitivityChecker {

    private SensitivityChecker() {
    }

    public static boolean isVisible(View view) {
        // A view with alpha 0 counts as invisible even when its visibility is VISIBLE.
        return view.getVisibility() == View.VISIBLE && view.getAlpha() > 0f;
    }

    /**
     * A view is sensitive when it is one of the hint or mask views, or an instance of one of the
     * sensitive classes.
     */
    public static boolean isSensitive(View view, List<? extends WeakReference<View>> weakHintViews,
                                      List<? extends WeakReference<View>> weakMaskViews, List<? extends Class<?>> sensitiveClasses) {
        // A cleared reference gives null, which never matches a live view.
        if (contains(weakHintViews, view) || contains(weakMaskViews, view)) {
            return true;
        }
        for (Class<?> sensitiveClass : sensitiveClasses) {
            // isInstance makes subclasses of a sensitive class match as well.
            if (sensitiveClass.isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(List<? extends WeakReference<View>> views, View view) {
        for (WeakReference<View> reference : views) {
            if (reference.get() == view) {
                return true;
            }
        }
        return false;
    }
}
