/*
 * Builds interaction records for touched or focused views and can draw a debug overlay of a click.
 * recordClick finds the view under a pointer position, while the focus methods take the view
 * directly. Each returns null when the activity reference is missing or cleared; otherwise it
 * builds a SelectorInfo from the view's descriptor, selector, class names and the current time.
 * The overlay path shows a full-window, non-touchable popup holding a TouchIndicatorView, tracks
 * only the latest popup in a static field, and posts a PositionUpdater that hands the click frame
 * and touch point to the view.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.cyvazo.sdk.smartlook.analytics.event.Event;
import com.cyvazo.sdk.smartlook.analytics.model.PointerPosition;
import com.cyvazo.sdk.smartlook.analytics.model.SelectorInfo;
import com.cyvazo.sdk.smartlook.analytics.model.ViewDescriptor;
import com.cyvazo.sdk.smartlook.util.LogFormatter;
import com.cyvazo.sdk.smartlook.util.Logger;

import java.lang.ref.WeakReference;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class TouchIndicator {

    public static final TouchIndicator INSTANCE = new TouchIndicator();

    private static final String TAG = TouchIndicator.class.getSimpleName();

    /**
     * Holds the latest overlay popup across calls, so that createPopup can dismiss it before
     * showing a new one.
     */
    private static PopupWindow popupWindow = null;

    private TouchIndicator() { }

    /**
     * Returns null if the activity is gone or if no view lies at the pointer's x and y within
     * rootView. Otherwise it returns and logs a click record with no duration.
     */
    public final SelectorInfo recordClick(
            WeakReference<Activity> weakActivity,
            View rootView,
            PointerPosition touchPosition
    ) {
        SelectorInfo clickEvent = null;

        Activity activity = weakActivity != null ? weakActivity.get() : null;

        if (activity == null) {
            return clickEvent;
        }

        View touchedView = ViewUtils.findViewAt(rootView, touchPosition.getX(), touchPosition.getY());

        if (touchedView == null) {
            return clickEvent;
        }
        // UNSET_DURATION marks an event that has no duration.
        clickEvent = buildEvent(activity, touchedView, "click", Event.UNSET_DURATION);

        Logger.debug(7, TAG, LogFormatter.formatEvent("click", clickEvent));

        return clickEvent;
    }

    public final SelectorInfo recordFocusExit(View focusedView, WeakReference<Activity> weakActivity) {
        return createEvent(weakActivity, focusedView, "focus_exit", Event.UNSET_DURATION);
    }

    public final SelectorInfo recordFocusStart(View focusedView, WeakReference<Activity> weakActivity) {
        return createEvent(weakActivity, focusedView, "focus_start", Event.UNSET_DURATION);
    }

    /**
     * Shared path for caller-supplied views and event names; the duration is passed through
     * unchanged. It returns null only when the activity reference is null or cleared.
     */
    public final SelectorInfo createEvent(WeakReference<Activity> weakActivity, View touchedView, String eventName, Long duration) {
        SelectorInfo event;
        Activity activity = weakActivity != null ? weakActivity.get() : null;

        if (activity == null) {
            return null;
        }

        event = buildEvent(activity, touchedView, eventName, duration);

        Logger.debug(7, TAG, LogFormatter.formatEvent(eventName, event));

        return event;
    }

    /**
     * Activity and view are recorded by simple class name, and the timestamp is wall-clock
     * milliseconds at build time.
     */
    private final SelectorInfo buildEvent(Activity activity, View touchedView, String eventName, Long duration) {
        ViewDescriptor viewDescriptor = ViewUtils.getViewDescriptor(touchedView);
        String selector = ViewUtils.getViewSelector(touchedView);
        String activityName = activity.getClass().getSimpleName();
        String viewName = touchedView.getClass().getSimpleName();
        return new SelectorInfo(viewDescriptor, selector, activityName, viewName, eventName, System.currentTimeMillis(), duration, null, 128, null);
    }

    /**
     * Creates a fresh indicator view on each call and shows it in a popup over the activity's root
     * view. Positioning is deferred by posting a PositionUpdater to the popup's content view, so
     * it runs later on the UI thread, after showAtLocation has attached that view.
     */
    private final void showIndicator(
            Activity activity,
            SelectorInfo clickEvent,
            PointerPosition touchPosition
    ) {
        TouchIndicatorView touchIndicatorView = new TouchIndicatorView(activity);
        PopupWindow popup = createPopup(touchIndicatorView, ViewUtils.getRootView(activity));

        PositionUpdater positionUpdater = new PositionUpdater(popup, touchIndicatorView, clickEvent, touchPosition);

        popup.getContentView().post(positionUpdater);
    }

    /**
     * Dismisses any previous overlay before showing the new one, so at most one is tracked at a
     * time. If dismiss throws, the field is cleared, and a new popup is still created and stored.
     */
    private final PopupWindow createPopup(TouchIndicatorView indicatorView, View anchorView) {
        PopupWindow currentPopup = popupWindow;

        if (currentPopup != null) {
            try {
                currentPopup.dismiss();
            } catch (Exception e) {
                popupWindow = null;
            }
        }
        // MATCH_PARENT in both directions makes the overlay cover the window, so frames and touch
        // points can be drawn at their own coordinates once offset.
        PopupWindow window = new PopupWindow(indicatorView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Not touchable and not focusable, so input keeps going to the app beneath the overlay.
        window.setTouchable(false);
        window.setFocusable(false);
        window.setOutsideTouchable(true);
        // NO_GRAVITY at (0, 0) puts the overlay at the top-left of the anchor's window.
        window.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
        popupWindow = window;

        return window;
    }

    /**
     * Overlay view holding the last highlight rect and touch point. Either may be null, and onDraw
     * then skips it. Both paints are created lazily on first draw.
     */
    static final class TouchIndicatorView extends View {

        private final Lazy selectorPaintDelegate = LazyKt.lazy(SelectorPaintProvider.INSTANCE);
        private Rect highlightRect;
        private final Lazy touchPaintDelegate = LazyKt.lazy(TouchPaintProvider.INSTANCE);
        private Point touchPoint;

        public TouchIndicatorView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public TouchIndicatorView(Context context) {
            super(context);
        }

        public TouchIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        /**
         * Shifts the clicked view's frame up by the offset so screen coordinates match the
         * overlay's own; an offset of 100 moves a frame with top 300 to top 200. The rectangle
         * returned by getRectangle is offset in place.
         */
        public final void updateHighlight(SelectorInfo clickEvent, int statusBarHeight) {
            Rect rect = clickEvent.getViewFrame().getRectangle();
            rect.offset(0, -statusBarHeight);

            this.highlightRect = rect;
            invalidate();
        }

        /**
         * Applies the same offset to the touch point. This method does not invalidate, so the
         * point appears only with a redraw scheduled elsewhere, such as the one from
         * updateHighlight.
         */
        public final void updateTouchPoint(PointerPosition touchPosition, int statusBarHeight) {
            this.touchPoint = new Point(touchPosition.getX(), touchPosition.getY() - statusBarHeight);
        }

        /**
         * Draws the highlight as a green 5-pixel outline and the touch as a magenta circle of
         * radius 30 around the point.
         */
        @Override
        protected final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Rect rect = this.highlightRect;

            if (rect != null) {
                canvas.drawRect(rect, getSelectorPaint());
            }
            Point point = this.touchPoint;
            if (point != null) {
                canvas.drawCircle(point.x, point.y, 30f, getTouchPaint());
            }
        }

        private Paint getSelectorPaint() {
            return (Paint) this.selectorPaintDelegate.getValue();
        }

        private Paint getTouchPaint() {
            return (Paint) this.touchPaintDelegate.getValue();
        }
    }
}
