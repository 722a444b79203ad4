package com.cyvazo.sdk.smartlook.analytics.model;

import android.graphics.Rect;

/**
 * A view's frame on screen.
 */
public final class ViewDescriptor {
    private final Rect rectangle;

    public ViewDescriptor(Rect rectangle) {
        // Copied, so a later change to the caller's rect does not affect the descriptor.
        this.rectangle = new Rect(rectangle);
    }

    /**
     * Returns a copy, so a caller may move it without changing the descriptor.
     */
    public final Rect getRectangle() {
        return new Rect(this.rectangle);
    }
}
