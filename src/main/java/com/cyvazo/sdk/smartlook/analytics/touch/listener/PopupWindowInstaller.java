package com.cyvazo.sdk.smartlook.analytics.touch.listener;

import android.view.View;
import android.widget.PopupWindow;

import com.cyvazo.sdk.smartlook.analytics.touch.TouchMonitor;

import java.lang.reflect.Field;

/**
 * Tracks the touches of a popup window by wrapping its touch interceptor; the interceptor that
 * was set before keeps receiving every event.
 */
public final class PopupWindowInstaller extends TouchMonitor {

    private final PopupWindow popupWindow;

    public PopupWindowInstaller(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    /**
     * Returns 0 when installed, 1 when the popup was already wrapped. The popup has no attach
     * events, so the attach listener is not used.
     */
    @Override
    public final int install(TouchMonitor.GestureListener listener, TouchMonitor.WindowAttachListener windowAttachListener) {
        View.OnTouchListener current = getTouchInterceptor();
        // An interceptor that is already a wrapper means the popup was installed before, so it is
        // not wrapped twice.
        if (current instanceof TouchListenerWrapper) {
            return 1;
        }
        this.popupWindow.setTouchInterceptor(new TouchListenerWrapper(current, listener));
        return 0;
    }

    // PopupWindow has no getter for its interceptor, so the field is read directly.
    private View.OnTouchListener getTouchInterceptor() {
        try {
            Field field = PopupWindow.class.getDeclaredField("mTouchInterceptor");
            // The field is private, so it has to be made accessible first.
            field.setAccessible(true);
            return (View.OnTouchListener) field.get(this.popupWindow);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field counts as no interceptor set, and the popup is wrapped
            // anyway.
            return null;
        }
    }
}
