package com.cyvazo.sdk.smartlook.analytics.touch;

import android.view.Window;

import com.cyvazo.sdk.smartlook.analytics.model.Multitouch;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * TouchMonitor installs touch tracking on a window-like target.
 */
public abstract class TouchMonitor {

    /**
     * Holds no members; the public constructor taking the marker only calls the private one.
     */
    public static final Companion companion = new Companion(null);

    /**
     * Installs the given listeners on the monitored target.
     *
     * @param listener the GestureListener to install
     * @param windowAttachListener notified when the window is attached or detached
     * @return a status code of the installation
     */
    public abstract int install(GestureListener listener, WindowAttachListener windowAttachListener);

    /**
     * Both hooks do nothing by default, so a subclass overrides only the events it needs. They are
     * called with the monitored window before the event reaches the wrapped callback.
     */
    public abstract static class WindowAttachListener {

        public void onDetach(Window window) {}

        public void onAttach(Window window) {}
    }

    /**
     * Receives the gestures recognised from the touch events of the monitored target.
     */
    public interface GestureListener {

        /**
         * Reaction to an additional finger going down on the screen.
         */
        void onPointerDown(Multitouch multitouch);

        /**
         * Reaction to a non-primary finger going up ([android.view.MotionEvent.ACTION_POINTER_UP]).
         */
        void onPointerUp(Multitouch multitouch);

        /**
         * Reaction to the gesture ending while the moved distance stayed below the tap threshold.
         */
        void onTap(Multitouch multitouch);

        /**
         * Reaction to the moved distance passing the scroll threshold, or to a gesture
         * ending that was not a tap.
         */
        void onScroll(Multitouch multitouch);
    }

    /**
     * Has no members; the marker constructor exists only to reach the private one.
     */
    public static final class Companion {

        private Companion() {}

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
