/*
 * Mutable width and height pair used for frame and video dimensions, with JSON support. toJson
 * writes both values as integers under "width" and "height". The Companion parser reads them back
 * from a JSONObject directly, or from a string through the shared deserializer helper.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.screen;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.json.JSONException;
import org.json.JSONObject;

import com.cyvazo.sdk.smartlook.json.JsonDeserializer;
import com.cyvazo.sdk.smartlook.json.JsonName;
import com.cyvazo.sdk.smartlook.json.JsonSerializable;

public final class VideoSize implements JsonSerializable {

    public static final VideoSizeParser Companion = new VideoSizeParser(null);
    /**
     * Descriptors for the two keys, exposed through the parser's getSchema.
     */
    private static final List<JsonName> schema = CollectionsKt.listOf(new JsonName[]{
            new JsonName("width", false), new JsonName("height", false)});
    private int height;
    private int width;

    public static final class VideoSizeParser implements JsonDeserializer<VideoSize> {
        private VideoSizeParser() {
        }

        public VideoSizeParser(DefaultConstructorMarker marker) {
            this();
        }

        public final List<JsonName> getSchema() {
            return VideoSize.schema;
        }

        @Override
        public final VideoSize fromJson(String json) {
            return JsonDeserializer.JsonDeserializerHelper.fromJsonString(this, json);
        }

        @Override
        public final VideoSize fromJson(JSONObject json) throws JSONException {
            return new VideoSize(json.getInt("width"), json.getInt("height"));
        }
    }

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("width", this.width);
        json.put("height", this.height);
        return json;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }
}
