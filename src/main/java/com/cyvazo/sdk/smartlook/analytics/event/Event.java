/*
 * Holds one analytics event and converts it to and from JSON. The two-argument constructor fills a
 * new event from the clock and the session handler: a generated id, an empty element list, a
 * creation time, a time offset from the session start and an isBackground internal flag.
 * Subclasses then overwrite fields through the setters. The field-by-field constructor rebuilds a
 * stored event, and EventDeserializer parses the JSON that toJson writes back into one, with
 * screenName travelling under the key pageUrl.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

import com.cyvazo.sdk.smartlook.analytics.SessionState;
import com.cyvazo.sdk.smartlook.core.ScreenInfo;
import com.cyvazo.sdk.smartlook.json.JsonDeserializer;
import com.cyvazo.sdk.smartlook.json.JsonSerializable;
import com.cyvazo.sdk.smartlook.util.BundleConverter;
import com.cyvazo.sdk.smartlook.util.IdGenerator;
import com.cyvazo.sdk.smartlook.util.JsonArrayUtils;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event implements JsonSerializable {
    
    /**
     * Parses events from JSON in the shape toJson writes. It is reached through the shared
     * Companion instance.
     */
    public static final class EventDeserializer implements JsonDeserializer<Event> {
        private EventDeserializer() {
        }
    
        @Override
        public final Event fromJson(String str) {
            return JsonDeserializer.JsonDeserializerHelper.fromJsonString(this, str);
        }
    
        @Override
        public final Event fromJson(JSONObject json) throws JSONException {
            String name = json.getString("name");
            Intrinsics.checkExpressionValueIsNotNull(name, "json.getString(\"name\")");
            String id = json.getString("id");
            Intrinsics.checkExpressionValueIsNotNull(id, "json.getString(\"id\")");
            String pageUrl = json.optString("pageUrl");
            Intrinsics.checkExpressionValueIsNotNull(pageUrl, "json.optString(\"pageUrl\")");
            JSONArray elements = json.getJSONArray("elements");
            Intrinsics.checkExpressionValueIsNotNull(elements, "json.getJSONArray(\"elements\")");
            List<String> elementList = JsonArrayUtils.toStringList(elements);
            String value = json.optString("value");
            long time = json.getLong("time");
            long createdAt = json.getLong("createdAt");
            long duration = json.getLong("duration");
            JSONObject properties = json.getJSONObject("props");
            JSONObject internalProperties = json.getJSONObject("internalProps");
            String type = json.getString("type");
            Intrinsics.checkExpressionValueIsNotNull(type, "json.getString(\"type\")");
            String sourceType = json.getString("sourceType");
            Intrinsics.checkExpressionValueIsNotNull(sourceType, "json.getString(\"sourceType\")");
            // The restored event keeps its stored id and timestamps, and this constructor does not
            // consult the session handler.
            return new Event(name, id, pageUrl, elementList, value, time, createdAt, duration, properties, internalProperties, type, sourceType);
        }
    
        /**
         * Returns one event per object, in array order, each parsed through Companion.fromJson.
         * The first parse failure propagates and no list is returned.
         */
        public final List<Event> fromJsonArray(JSONArray array) throws JSONException {
            Iterable<JSONObject> jsonObjects = JsonArrayUtils.toJsonObjectList(array);
            // collectionSizeOrDefault presizes the list to the iterable's size when it is a
            // collection, otherwise to 10.
            List<Event> events = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(jsonObjects, 10));
            for (JSONObject jsonObject : jsonObjects) {
                events.add(Companion.fromJson(jsonObject));
            }
            return events;
        }
    
        public EventDeserializer(DefaultConstructorMarker marker) {
            this();
        }
    }
    
    /**
     * Marks a duration that was never set. The private constructor starts every event with it.
     */
    public static final long UNSET_DURATION = -1;
    public static final String MOBILE_SOURCE_TYPE = "mobile";
    public static final EventDeserializer Companion = new EventDeserializer(null);
    
    private String name;
    private String screenName;
    /**
     * Null until a public constructor or setElements fills it. getElements and toJson throw if it
     * is still null.
     */
    public List<String> elements;
    private String id;
    private String value;
    private long time;
    private long createdAt;
    private long duration;
    private JSONObject properties;
    private JSONObject internalProperties;
    private String type;
    private String sourceType;
    
    /**
     * Sets the defaults every public constructor starts from. time and createdAt stay 0, and
     * elements and the JSON fields are left for the caller.
     */
    private Event() {
        this.name = "";
        this.id = "";
        this.duration = UNSET_DURATION;
        this.type = "custom";
        this.sourceType = MOBILE_SOURCE_TYPE;
    }
    
    /**
     * Creates a new live event with a fresh id, an empty mutable element list, timestamps and
     * internal properties. Subclasses call this first and then override type, value, time and
     * other fields with the setters.
     */
    public Event(String name, JSONObject propertyJson) {
        this();
        this.name = name;
        this.id = IdGenerator.generateId();
        this.elements = new ArrayList<>();
        this.properties = propertyJson;
        setupTimestamps();
        createInternalProperties();
    }
    
    public Event(String name, String id, String screenName, List elements, String value, long time, long createdAt, long duration, JSONObject properties, JSONObject internalProperties, String type, String sourceType, int mask, DefaultConstructorMarker marker) {
        // Bit 16 marks value as defaulted, so it becomes null, while every other argument is
        // passed through; mask = 16 gives an event with no value.
        this(name, id, screenName, elements, (mask & 16) != 0 ? null : value, time, createdAt, duration, properties, internalProperties, type, sourceType);
    }
    
    public Event(String name, String id, String screenName, List<String> elements, String value, long time, long createdAt, long duration, JSONObject properties, JSONObject internalProperties, String type, String sourceType) {
        this();
        this.name = name;
        this.id = id;
        this.screenName = screenName;
        // toMutableList copies the caller's list, so later changes to that list do not reach the
        // event, and adding through getElements() is allowed.
        this.elements = CollectionsKt.toMutableList(elements);
        this.value = value;
        this.time = time;
        this.createdAt = createdAt;
        this.duration = duration;
        this.properties = properties;
        this.internalProperties = internalProperties;
        this.type = type;
        this.sourceType = sourceType;
    }
    
    /**
     * Stores a fresh JSON object whose only key is isBackground, taken from the session cached in
     * memory. Any exception, including the checked JSONException, is rethrown unchanged through
     * rethrow.
     */
    private final void createInternalProperties() {
        try {
            JSONObject json = new JSONObject();
            SessionState session = ScreenInfo.BusinessDependencies.getSessionHandler().getMemoryCachedSession("");
            Intrinsics.checkExpressionValueIsNotNull(session, "DIBusiness.sessionHandle…etMemoryCachedSession(\"\")");
            json.put("isBackground", session.isInBackground());
            this.internalProperties = json;
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }
    
    /**
     * time is in milliseconds since session start: a session start of 1,000 and a clock of 1,500
     * give time 500. With a session start of 0, time keeps its default 0. createdAt and time read
     * the clock separately, so they may not match exactly.
     */
    private final void setupTimestamps() {
        this.createdAt = System.currentTimeMillis();
        long sessionStartTime = ScreenInfo.BusinessDependencies.getSessionHandler().getSessionStartTime();
        if (sessionStartTime != 0) {
            this.time = System.currentTimeMillis() - sessionStartTime;
        }
    }
    
    public final long getCreatedAt() {
        return this.createdAt;
    }
    
    public final long getDuration() {
        return this.duration;
    }
    
    /**
     * Throws instead of returning null when elements was never set or was set to null.
     */
    public final List<String> getElements() {
        List<String> list = this.elements;
        if (list == null) {
            Intrinsics.throwUninitializedPropertyAccessException("elements");
            throw null;
        }
        return list;
    }
    
    public final String getId() {
        return this.id;
    }
    
    public final JSONObject getInternalProperties() {
        return this.internalProperties;
    }
    
    public final String getName() {
        return this.name;
    }
    
    public final JSONObject getProperties() {
        return this.properties;
    }
    
    public final String getScreenName() {
        return this.screenName;
    }
    
    public final String getSourceType() {
        return this.sourceType;
    }
    
    public final long getTime() {
        return this.time;
    }
    
    public final String getType() {
        return this.type;
    }
    
    public final String getValue() {
        return this.value;
    }
    
    /**
     * True only for the exact type string custom; a null type gives false.
     */
    public final boolean isCustomEvent() {
        return Intrinsics.areEqual(this.type, "custom");
    }
    
    public final void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
    
    public final void setDuration(long duration) {
        this.duration = duration;
    }
    
    public final void setElements(List<String> elements) {
        this.elements = elements;
    }
    
    public final void setId(String id) {
        this.id = id;
    }
    
    public final void setInternalProperties(JSONObject internalProperties) {
        this.internalProperties = internalProperties;
    }
    
    public final void setName(String name) {
        this.name = name;
    }
    
    public final void setProperties(JSONObject properties) {
        this.properties = properties;
    }
    
    public final void setScreenName(String screenName) {
        this.screenName = screenName;
    }
    
    public final void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }
    
    public final void setTime(long time) {
        this.time = time;
    }
    
    public final void setType(String type) {
        this.type = type;
    }
    
    public final void setValue(String value) {
        this.value = value;
    }
    
    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("name", this.name);
            json.put("id", this.id);
            json.put("pageUrl", this.screenName);
            List<String> list = this.elements;
            // A null element list ends in an uninitialized-property exception instead of JSON. Any
            // JSONException from put is rethrown unchecked.
            if (list != null) {
                json.put("elements", BundleConverter.INSTANCE.toJsonArray(list));
                json.put("value", this.value);
                json.put("time", this.time);
                json.put("createdAt", this.createdAt);
                json.put("duration", this.duration);
                json.put("props", this.properties);
                json.put("internalProps", this.internalProperties);
                json.put("type", this.type);
                json.put("sourceType", this.sourceType);
                return json;
            }
            Intrinsics.throwUninitializedPropertyAccessException("elements");
            throw null;
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }
    
    @Override
    public String toString() {
        // Shows only the timestamps, name, properties, type and duration; id, value, elements,
        // screen name and source type are left out.
        return "Event{createdAt=" + this.createdAt + ", time=" + this.time + ", name='" + this.name + "', properties=" + this.properties + ", internalProps=" + this.internalProperties + ", type='" + this.type + "', duration=" + this.duration + "}";
    }
    
    // Carries the annotations of the type property.
    public static void type$annotations() {
    }
    
    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as it is and
        // callers need no throws clause. The declared return type only lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }
}
