/*
 * Runnable that moves the touch overlay's drawings into the popup's coordinate space. It reads the
 * on-screen top of the popup's content view and passes that offset to the indicator view, which
 * shifts the highlighted view frame and the touch point up by it.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.screen;

import android.widget.PopupWindow;

import com.cyvazo.sdk.smartlook.analytics.model.PointerPosition;
import com.cyvazo.sdk.smartlook.analytics.model.SelectorInfo;

final class PositionUpdater implements Runnable {

    final PopupWindow window;
    final TouchIndicator.TouchIndicatorView touchIndicatorView;
    final SelectorInfo selectorInfo;
    final PointerPosition pointerPosition;

    PositionUpdater(
            PopupWindow popupWindow,
            TouchIndicator.TouchIndicatorView touchIndicatorView,
            SelectorInfo clickEvent,
            PointerPosition touchPosition
    ) {
        this.window = popupWindow;
        this.touchIndicatorView = touchIndicatorView;
        this.selectorInfo = clickEvent;
        this.pointerPosition = touchPosition;
    }

    @Override
    public final void run() {
        int marginTop = ViewUtils.getViewRect(this.window.getContentView()).top;

        TouchIndicator.TouchIndicatorView indicatorView = this.touchIndicatorView;

        // Highlight goes first. updateHighlight calls invalidate, which only schedules a redraw,
        // so the touch point set next in this same run is already stored when onDraw runs.
        indicatorView.updateHighlight(this.selectorInfo, marginTop);
        indicatorView.updateTouchPoint(this.pointerPosition, marginTop);
    }
}
