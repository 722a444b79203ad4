/*
 * Holds the SDK mode in one mutable static field, null until assigned.
 */
package com.cyvazo.sdk.smartlook.core;

import com.cyvazo.sdk.smartlook.config.BetaMode;

/**
 * Process-wide settings.
 */
public final class Global {
    public static BetaMode mode;

    private Global() {
    }
}
