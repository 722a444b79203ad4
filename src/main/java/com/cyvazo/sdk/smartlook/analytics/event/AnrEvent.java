/*
 * Builds an error-typed event for an application that stopped responding. The stack trace becomes
 * the value, and the event carries a fixed event name.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.json.JSONObject;

public final class AnrEvent extends Event {
    
    private static final String ANR_EVENT_NAME = "ApplicationNotResponding";
    
    public static final class AnrEventCompanion {
        private AnrEventCompanion() {
        }
        
        public AnrEventCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
    
    public static final AnrEventCompanion Companion = new AnrEventCompanion(null);
    
    public AnrEvent(String stackTrace, JSONObject jsonObject) {
        // The fixed name is what sets this event apart from ErrorEvent, which is also typed error
        // but has no name.
        super(ANR_EVENT_NAME, jsonObject);
        setType("error");
        setValue(stackTrace);
    }
}
