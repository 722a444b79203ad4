/*
 * An immutable record of one selector event: the view's frame, its selector path, activity and
 * view names, a type string, a time, an optional duration and an id. All fields are set once
 * through the first constructor; the second only decides the id and delegates to it. The type and
 * time have no getters and show up only in toString.
 */
package com.cyvazo.sdk.smartlook.analytics.model;

import com.cyvazo.sdk.smartlook.util.IdGenerator;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A touch or focus on a view: the view's frame and selector path, its activity and class, what
 * happened, when and for how long.
 */
public final class SelectorInfo {
    private final ViewDescriptor viewFrame;
    private final String selectorName;
    private final String activityName;
    private final String viewName;
    private final String type;
    private final long time;
    private final Long duration;
    private final String id;

    public SelectorInfo(ViewDescriptor viewFrame, String selectorName, String activityName, String viewName, String type, long time, Long duration, String id) {
        this.viewFrame = viewFrame;
        this.selectorName = selectorName;
        this.activityName = activityName;
        this.viewName = viewName;
        this.type = type;
        this.time = time;
        this.duration = duration;
        this.id = id;
    }

    /**
     * Bit 128 of mask replaces the passed id with a generated one.
     */
    public SelectorInfo(ViewDescriptor viewFrame, String selectorName, String activityName, String viewName, String type, long time, Long duration, String id, int mask, DefaultConstructorMarker marker) {
        this(viewFrame, selectorName, activityName, viewName, type, time, duration, (mask & 128) != 0 ? IdGenerator.generateId() : id);
    }

    public final ViewDescriptor getViewFrame() {
        return this.viewFrame;
    }

    public final String getSelectorName() {
        return this.selectorName;
    }

    public final String getActivityName() {
        return this.activityName;
    }

    public final String getViewName() {
        return this.viewName;
    }

    /**
     * May be null when the event carries no duration; toString then prints "null".
     */
    public final Long getDuration() {
        return this.duration;
    }

    public final String getId() {
        return this.id;
    }

    @Override
    public final String toString() {
        // The view frame is left out of the text.
        return "SelectorInfo(selectorName=" + this.selectorName + ", activityName=" + this.activityName + ", viewName=" + this.viewName
                + ", type=" + this.type + ", time=" + this.time + ", duration=" + this.duration + ", id=" + this.id + ")";
    }
}
