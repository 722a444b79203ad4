package com.cyvazo.sdk.smartlook;

import com.cyvazo.sdk.smartlook.core.ScreenInfo;

/**
 * The app's entry point: set the SDK up with an API key through one of the setup calls, then start
 * and pause recording.
 */
public final class Smartlook extends SmartlookCore {

    /**
     * The only instance, since the constructor is private.
     */
    public static final Smartlook INSTANCE = new Smartlook();

    private Smartlook() {
    }

    /**
     * Starts recording (the session, events and screen capture); does nothing before setup.
     */
    public static void start() {
        if (INSTANCE.checkInitialized()) {
            ScreenInfo.BusinessDependencies.getScreenLifecycleHandler().startRecording();
        }
    }

    /**
     * Stops recording; the record made so far is finished and uploaded.
     */
    public static void pause() {
        // Unlike start there is no setup check here; the handler itself returns at once when
        // recording is not active.
        ScreenInfo.BusinessDependencies.getScreenLifecycleHandler().pauseRecording();
    }
}
