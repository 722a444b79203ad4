package com.cyvazo.sdk.smartlook.config;

/**
 * The SDK's mode, set from the API key's prefix.
 */
public final class BetaMode {
    private final int mode;

    public BetaMode(int mode) {
        this.mode = mode;
    }
}
