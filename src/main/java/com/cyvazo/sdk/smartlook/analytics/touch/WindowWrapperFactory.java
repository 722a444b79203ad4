package com.cyvazo.sdk.smartlook.analytics.touch;

import android.view.Window;
import android.widget.PopupWindow;

import com.cyvazo.sdk.smartlook.analytics.touch.callback.WindowCallbackInstaller;
import com.cyvazo.sdk.smartlook.analytics.touch.listener.PopupWindowInstaller;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory class for wrapping windows in order to trace their user's interaction with them
 *
 */
public final class WindowWrapperFactory {

    /**
     * Shared instance; the constructor is private.
     */
    public static final WindowWrapperFactory instance;

    static {
        instance = new WindowWrapperFactory();
    }

    /**
     * Returns a TouchMonitor for each given window in order to trace user's interaction.
     *
     * @param windows the list of windows that should be wrapped
     * @return a TouchMonitor for each item, or null for items that are neither a Window nor a PopupWindow
     */
    public List<TouchMonitor> wrapWindows(List<?> windows) {
        // The result has the same size and order as the input. Unsupported items get a null
        // placeholder, so index i always belongs to windows.get(i).
        List<TouchMonitor> result = new ArrayList();
        for (Object o: windows) {
            // Window is tested first; an item matching neither type yields null rather than an
            // exception.
            if (o instanceof Window) {
                result.add(new WindowCallbackInstaller((Window) o));
            } else if (o instanceof PopupWindow) {
                result.add(new PopupWindowInstaller((PopupWindow) o));
            } else {
                result.add(null);
            }
        }
        return result;
    }

    private WindowWrapperFactory() {}
}
