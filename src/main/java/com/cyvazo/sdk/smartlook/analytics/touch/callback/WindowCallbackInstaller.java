/*
 * Adapts a Window to TouchMonitor by replacing its Window.Callback with an AttachWindowCallback
 * that wraps the previous callback. A second install on the same window finds the wrapper already
 * in place, and the listeners from the first call stay active.
 */
package com.cyvazo.sdk.smartlook.analytics.touch.callback;

import android.view.Window;

import com.cyvazo.sdk.smartlook.analytics.touch.TouchMonitor;

import java.lang.ref.WeakReference;

public final class WindowCallbackInstaller extends TouchMonitor {

    private final Window window;

    /**
     * Wraps the window's callback; returns 0 when installed, 1 when it was already wrapped.
     */
    @Override
    public final int install(TouchMonitor.GestureListener listener, TouchMonitor.WindowAttachListener windowAttachListener) {
        Window.Callback existingCallback = this.window.getCallback();
        // This check keeps wrappers from nesting, which would run gesture detection twice for each
        // event.
        if (!(existingCallback instanceof AttachWindowCallback)) {
            this.window.setCallback(new AttachWindowCallback(existingCallback, listener, windowAttachListener, new WeakReference<Window>(this.window)));
            return 0;
        } else {
            return 1;
        }
    }

    public WindowCallbackInstaller(Window window) {
        this.window = window;
    }
}
