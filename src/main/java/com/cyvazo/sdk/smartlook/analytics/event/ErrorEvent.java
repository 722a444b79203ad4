/*
 * Builds an unnamed event of type error that carries a stack trace as its value.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

import org.json.JSONObject;

public final class ErrorEvent extends Event {
    
    public ErrorEvent(String stackTrace, JSONObject propertyJson) {
        super("", propertyJson);
        setType("error");
        setValue(stackTrace);
    }
}
