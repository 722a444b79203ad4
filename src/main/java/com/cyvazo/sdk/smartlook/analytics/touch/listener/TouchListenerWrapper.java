/*
 * Wraps a View.OnTouchListener so that each event first passes through the inherited gesture
 * detection, whose tap, scroll and pointer callbacks go to a TouchMonitor.GestureListener, and
 * then reaches the delegate. The delegate's return value decides whether the event counts as
 * consumed; with no delegate the wrapper returns false, so the view's own touch handling still
 * runs.
 */
package com.cyvazo.sdk.smartlook.analytics.touch.listener;

import android.view.MotionEvent;
import android.view.View;

import com.cyvazo.sdk.smartlook.analytics.model.Multitouch;
import com.cyvazo.sdk.smartlook.analytics.touch.TouchGestureDetector;
import com.cyvazo.sdk.smartlook.analytics.touch.TouchMonitor;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A touch listener wrapper that feeds every [MotionEvent] to the gesture detection
 * before passing it along to the delegate listener.
 *
 */
public final class TouchListenerWrapper extends TouchGestureDetector implements View.OnTouchListener {

    public static final Companion companion = new Companion(null);

    private final View.OnTouchListener delegate;
    private final TouchMonitor.GestureListener gestureListener;

    @Override
    protected final void onTap(Multitouch event) {
        gestureListener.onTap(event);
    }

    @Override
    protected final void onScroll(Multitouch event) {
        gestureListener.onScroll(event);
    }

    @Override
    protected final void onPointerDown(Multitouch event) {
        gestureListener.onPointerDown(event);
    }

    @Override
    protected final void onPointerUp(Multitouch event) {
        gestureListener.onPointerUp(event);
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Detection runs whatever the delegate returns, so gestures are recorded even for events
        // the delegate consumes.
        this.dispatchTouch(event);
        View.OnTouchListener listener = this.delegate;
        return listener != null ? listener.onTouch(v, event) : false;
    }

    /**
     * delegate may be null; gestureListener is called without a null check, so it has to be set.
     */
    public TouchListenerWrapper(View.OnTouchListener delegate, TouchMonitor.GestureListener gestureListener) {
        this.delegate = delegate;
        this.gestureListener = gestureListener;
    }

    public static final class Companion {

        private Companion() {}

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
