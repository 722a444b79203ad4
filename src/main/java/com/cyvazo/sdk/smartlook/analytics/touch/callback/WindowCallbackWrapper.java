/*
 * Passes the Window.Callback methods on to the wrapped callback when there is one, returning false
 * or null or doing nothing when there is not, so subclasses add behaviour only around the methods
 * they override. Touch dispatch differs: if the wrapped callback throws, the event is sent once
 * more after a short pause. onSearchRequested(SearchEvent) and the typed
 * onWindowStartingActionMode return false and null without consulting the wrapped callback.
 * Gesture callbacks and feeding events into dispatchTouch are left to subclasses such as
 * AttachWindowCallback.
 */
package com.cyvazo.sdk.smartlook.analytics.touch.callback;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.cyvazo.sdk.smartlook.analytics.touch.TouchGestureDetector;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class WindowCallbackWrapper extends TouchGestureDetector implements Window.Callback {

    public static final Companion companion = new Companion(null);
    /**
     * The wrapped callback; may be null, and every forwarding method checks it before use.
     */
    private final Window.Callback callback;

    public WindowCallbackWrapper(Window.Callback callback) {
        this.callback = callback;
    }

    /**
     * Waits briefly and dispatches the touch event to the wrapped callback again.
     */
    private boolean retryDispatchTouchEvent(MotionEvent event) {
        // Sleeps 150 ms on the calling thread, then tries once more; an interrupt during the sleep
        // gives false without dispatching. An exception from the second attempt is not caught here
        // and reaches the caller of dispatchTouchEvent.
        try {
            Thread.sleep(150L);
            return callback != null ? callback.dispatchTouchEvent(event) : false;
        } catch (InterruptedException exception) {}

        return false;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (callback != null) return callback.dispatchGenericMotionEvent(event);
        else return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (callback != null) return callback.dispatchKeyEvent(event);
        else return false;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        if (callback != null) return callback.dispatchKeyShortcutEvent(event);
        else return false;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        if (callback != null) return callback.dispatchPopulateAccessibilityEvent(event);
        else return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any exception from the wrapped callback leads to exactly one delayed retry through
        // retryDispatchTouchEvent.
        boolean handled = false;

        try {
            handled = callback != null ? callback.dispatchTouchEvent(event) : false;
        } catch (Exception exception) {
            // Example: if the first call throws, the event is offered again after the pause and
            // that result is returned; a null callback yields false without throwing.
            handled = retryDispatchTouchEvent(event);
        }
        return handled;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        if (callback != null) return callback.dispatchTrackballEvent(event);
        else return false;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (callback != null) callback.onActionModeFinished(mode);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (callback != null) callback.onActionModeStarted(mode);
    }

    @Override
    public void onAttachedToWindow() {
        // AttachWindowCallback reaches this through super after notifying its own listener.
        if (callback != null) callback.onAttachedToWindow();
    }

    @Override
    public void onContentChanged() {
        if (callback != null) callback.onContentChanged();
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (callback != null) return callback.onCreatePanelMenu(featureId, menu);
        else return false;
    }

    @Override
    public View onCreatePanelView(int featureId) {
        if (callback != null) return callback.onCreatePanelView(featureId);
        else return null;
    }

    @Override
    public void onDetachedFromWindow() {
        // Same for detaching: AttachWindowCallback notifies its listener first, then calls this.
        if (callback != null) callback.onDetachedFromWindow();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (callback != null) return callback.onMenuItemSelected(featureId, item);
        else return false;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (callback != null) return callback.onMenuOpened(featureId, menu);
        else return false;
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        if (callback != null) callback.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        if (callback != null) return callback.onPreparePanel(featureId, view, menu);
        else return false;
    }

    @Override
    public boolean onSearchRequested() {
        if (callback != null) return callback.onSearchRequested();
        else return false;
    }

    @Override
    public boolean onSearchRequested(SearchEvent event) {
        // Unlike the no-argument overload, this does not call the wrapped callback.
        return false;
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        if (callback != null) callback.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (callback != null) callback.onWindowFocusChanged(hasFocus);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        // The parameter shadows the field, hence this.callback for the wrapped one.
        if (this.callback != null) return this.callback.onWindowStartingActionMode(callback);
        else return null;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        // Unlike the one-argument overload, this does not call the wrapped callback.
        return null;
    }

    public static final class Companion {

        private Companion() {}

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
