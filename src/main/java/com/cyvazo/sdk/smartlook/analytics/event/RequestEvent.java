/*
 * Builds a request event from an intercepted network call. The status code becomes the value and
 * the URL the screen name, and the call keeps its own duration and its start time relative to the
 * session start.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

import com.cyvazo.sdk.smartlook.core.ScreenInfo;
import com.cyvazo.sdk.smartlook.interceptors.headers.InterceptedEvent;

import org.json.JSONObject;

public final class RequestEvent extends Event {
    
    public RequestEvent(InterceptedEvent interceptedEvent, JSONObject eventInternal) {
        super("request", eventInternal);
        setType("request");
        setValue(String.valueOf(interceptedEvent.getStatusCode()));
        // Overwrites the time set by the base constructor: a request started at 10,250 in a
        // session started at 10,000 gets time 250.
        setTime(interceptedEvent.getStartTime() - ScreenInfo.BusinessDependencies.getSessionHandler().getSessionStartTime());
        setDuration(interceptedEvent.getDuration());
        setScreenName(interceptedEvent.getUrl());
    }
}
