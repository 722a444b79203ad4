/*
 * Sits in a window's callback chain, runs each touch event through the inherited gesture detection
 * and forwards the recognised gestures to a TouchMonitor.GestureListener. Every event is still
 * handed on to the wrapped callback through super, so the window keeps its usual handling. Attach
 * and detach notifications go to a WindowAttachListener first and then to the wrapped callback.
 * The window is held through a WeakReference, so once it has been collected those notifications
 * skip the listener.
 */
package com.cyvazo.sdk.smartlook.analytics.touch.callback;

import android.view.MotionEvent;
import android.view.Window;

import com.cyvazo.sdk.smartlook.analytics.model.Multitouch;
import com.cyvazo.sdk.smartlook.analytics.touch.TouchMonitor;

import java.lang.ref.WeakReference;

public final class AttachWindowCallback extends WindowCallbackWrapper implements Window.Callback {

    private final TouchMonitor.GestureListener listener;
    private final TouchMonitor.WindowAttachListener attachListener;
    private final WeakReference<Window> windowRef;

    @Override
    protected final void onTap(Multitouch multitouchEvent) {
        this.listener.onTap(multitouchEvent);
    }

    @Override
    protected final void onScroll(Multitouch multitouchEvent) {
        this.listener.onScroll(multitouchEvent);
    }

    @Override
    protected final void onPointerDown(Multitouch multitouchEvent) {
        this.listener.onPointerDown(multitouchEvent);
    }

    @Override
    protected final void onPointerUp(Multitouch multitouchEvent) {
        this.listener.onPointerUp(multitouchEvent);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Detection runs first, so gesture callbacks see the event before the wrapped callback
        // does, including when that callback throws and super takes its retry path.
        this.dispatchTouch(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final void onAttachedToWindow() {
        Window window = this.windowRef.get();
        if (window != null) {
            attachListener.onAttach(window);
        }
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        Window window = windowRef.get();
        if (window != null) {
            attachListener.onDetach(window);
        }
        super.onDetachedFromWindow();
    }

    /**
     * WindowCallbackInstaller passes the window whose callback is being replaced; callback is null
     * when that window had none.
     */
    public AttachWindowCallback(Window.Callback callback, TouchMonitor.GestureListener listener,
                                TouchMonitor.WindowAttachListener attachListener, WeakReference<Window> windowRef) {
        super(callback);
        this.listener = listener;
        this.attachListener = attachListener;
        this.windowRef = windowRef;
    }
}
