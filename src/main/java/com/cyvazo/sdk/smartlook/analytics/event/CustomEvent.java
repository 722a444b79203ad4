package com.cyvazo.sdk.smartlook.analytics.event;

import kotlin.d.b.e;

import org.json.JSONObject;

public final class CustomEvent extends Event {
    
    /**
     * Custom event with a caller-given duration and value.
     */
    public CustomEvent(String eventName, long duration, JSONObject propertyJson, String value) {
        super(eventName, propertyJson);
        setType("custom");
        setDuration(duration);
        setValue(value);
    }
    
    /**
     * Bit 8 of i replaces the passed value with "".
     */
    public CustomEvent(String eventName, long duration, JSONObject propertyJson, String value, int i, e marker) {
        this(eventName, duration, propertyJson, (i & 8) != 0 ? "" : value);
    }
}
