/*
 * Builds a Screen event with an id, screen name, duration and a type chosen by the caller. The
 * companion turns a view state into an event type and wraps a type string in a JSON object.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

import com.cyvazo.sdk.smartlook.core.ScreenInfo;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class ScreenEvent extends Event {
    
    public static final class ScreenEventCompanion {
        private ScreenEventCompanion() {
        }
        
        /**
         * A failed put is ignored, which leaves an empty object.
         */
        public final JSONObject generateViewTypeJson(String type) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", type);
            } catch (JSONException ignored) {
            }
            return jsonObject;
        }
        
        /**
         * Only start maps to url; any other state, null included, maps to url_exit.
         */
        public final String viewStateToEventType(String viewState) {
            return Intrinsics.areEqual(viewState, "start") ? "url" : "url_exit";
        }
        
        public ScreenEventCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
    
    public static final ScreenEventCompanion Companion = new ScreenEventCompanion(null);
    
    public ScreenEvent(String id, String screenName, long duration, String type, JSONObject jsonObject) {
        super("Screen", jsonObject);
        setType(type);
        setId(id);
        setScreenName(screenName);
        // Replaces the base constructor's time without its check for a zero session start, so with
        // a start of 0 the time is the raw clock value.
        setTime(System.currentTimeMillis() - ScreenInfo.BusinessDependencies.getSessionHandler().getSessionStartTime());
        setDuration(duration);
    }
}
