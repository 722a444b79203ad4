package com.cyvazo.sdk.smartlook.analytics.capture.screen;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.cyvazo.sdk.smartlook.analytics.model.ViewDescriptor;

/**
 * Views on screen: their frames, hit tests and selector paths. Frames are in screen coordinates.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static Rect getViewRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // For example, location (10, 200) and size 300x120 give Rect(10, 200, 310, 320), with no
        // clipping.
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * The smallest rect that covers both.
     */
    public static Rect getCommonRect(Rect first, Rect second) {
        Rect common = new Rect(first);
        // For example, (0,0,10,10) and (5,5,20,30) give (0,0,20,30). An empty second rect leaves
        // the first unchanged.
        common.union(second);
        return common;
    }

    /**
     * The deepest visible view under the point, topmost child first; null when the point lies
     * outside the root or the root is not visible.
     */
    public static View findViewAt(View root, int x, int y) {
        // The point is compared with screen coordinates, so x and y must be screen coordinates
        // too.
        if (!SensitivityChecker.isVisible(root) || !getViewRect(root).contains(x, y)) {
            return null;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // The last child is drawn on top, so it is tested first.
            for (int index = group.getChildCount() - 1; index >= 0; index--) {
                View hit = findViewAt(group.getChildAt(index), x, y);
                if (hit != null) {
                    return hit;
                }
            }
        }
        // When no child is hit, the group itself is the hit.
        return root;
    }

    public static ViewDescriptor getViewDescriptor(View view) {
        return new ViewDescriptor(getViewRect(view));
    }

    /**
     * The class names from the root down to the view, separated by "/", for example
     * "DecorView/LinearLayout/FrameLayout/Button".
     */
    public static String getViewSelector(View view) {
        StringBuilder selector = new StringBuilder(view.getClass().getSimpleName());
        ViewParent parent = view.getParent();
        // Stops at the root view, whose parent is not a View.
        while (parent instanceof View) {
            selector.insert(0, parent.getClass().getSimpleName() + "/");
            parent = parent.getParent();
        }
        return selector.toString();
    }

    public static View getRootView(Activity activity) {
        return activity.getWindow().getDecorView().getRootView();
    }
}
