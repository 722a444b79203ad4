/*
 * Builds an event of type custom with a name, duration, properties and value chosen by the caller.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.json.JSONObject;

public final class CustomEvent extends Event {
    
    public CustomEvent(String eventName, long duration, JSONObject propertyJson, String value) {
        super(eventName, propertyJson);
        setType("custom");
        setDuration(duration);
        setValue(value);
    }
    
    public CustomEvent(String eventName, long duration, JSONObject propertyJson, String value, int i, DefaultConstructorMarker marker) {
        // Bit 8 of i stands for the fourth argument. When it is set, value becomes an empty
        // string, so i = 8 ignores the value that was passed.
        this(eventName, duration, propertyJson, (i & 8) != 0 ? "" : value);
    }
}
