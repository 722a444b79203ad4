/*
 * Builds a Selector event from a SelectorInfo and fills its element list with three entries. They
 * are the last path segment of the selector name, the view name and the activity name, in that
 * order.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

import com.cyvazo.sdk.smartlook.analytics.model.SelectorInfo;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class SelectorEvent extends Event {
    
    public SelectorEvent(String type, SelectorInfo eventSelector, JSONObject properties) {
        super("Selector", properties);
        setType(type);
        setId(eventSelector.getId());
        setScreenName(eventSelector.getActivityName());
        setValue(eventSelector.getViewName());
        setDuration(eventSelector.getDuration());
        List<String> elements = getElements();
        // Splitting on / keeps the text after the last slash, so a/b/c gives c, and a name without
        // a slash is kept whole.
        elements.add(CollectionsKt.last(StringsKt.split(eventSelector.getSelectorName(), new String[]{"/"}, false, 0)));
        String value = getValue();
        // Null view or screen names are stored as empty strings, so the list always ends up with
        // exactly three entries.
        elements.add(value == null ? "" : value);
        String screenName = getScreenName();
        elements.add(screenName == null ? "" : screenName);
        setTime(System.currentTimeMillis() - ScreenInfo.BusinessDependencies.getSessionHandler().getSessionStartTime());
    }
}
