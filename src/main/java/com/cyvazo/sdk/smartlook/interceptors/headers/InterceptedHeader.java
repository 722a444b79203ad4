/*
 * Holds one intercepted header as an immutable name and value pair and converts it to and from a
 * JSON object keyed "name" and "value". Companion is the reading side, so a header written by
 * toJson and read back by Companion.fromJson comes back equal when both fields are non-null.
 * Equality and hashing compare both fields and tolerate nulls.
 */
package com.cyvazo.sdk.smartlook.interceptors.headers;

import com.cyvazo.sdk.smartlook.json.JsonDeserializer;
import com.cyvazo.sdk.smartlook.json.JsonSerializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class InterceptedHeader implements JsonSerializable {

    /**
     * Shared deserializer instance, used as InterceptedHeader.Companion.fromJson(...).
     */
    public static final Companion Companion = new Companion(null);

    private final String name;
    private final String value;

    public InterceptedHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject envelope = new JSONObject();
        // org.json drops a key when put is given null, so a null name or value leaves that key
        // out, and a later fromJson on this object then fails.
        envelope.put("name", name);
        envelope.put("value", value);
        return envelope;
    }

    // Bits of mask mark the arguments that keep the current value
    public static InterceptedHeader copy$default(InterceptedHeader header, String name, String value, int mask, Object marker) {
        // Example: mask 2 keeps the current value and takes the new name, while mask 3 keeps both
        // and yields an equal copy.
        return header.copy((mask & 1) != 0 ? header.name : name, (mask & 2) != 0 ? header.value : value);
    }

    public final InterceptedHeader copy(String name, String value) {
        return new InterceptedHeader(name, value);
    }

    public final String component1() {
        return name;
    }

    public final String component2() {
        return value;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof InterceptedHeader) {
                InterceptedHeader other = (InterceptedHeader) o;
                if (Intrinsics.areEqual(name, other.name) && Intrinsics.areEqual(value, other.value)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Example: name "id" and value null give 3355 (the hash of "id") * 31 + 0 = 104005.
        int result = (name != null ? name.hashCode() : 0) * 31;
        return result + (value != null ? value.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "InterceptedHeader(name=" + name + ", value=" + value + ")";
    }

    public static final class Companion implements JsonDeserializer<InterceptedHeader> {

        private Companion() {
        }

        @Override
        public final InterceptedHeader fromJson(String data) {
            // A null string yields null rather than a header.
            return JsonDeserializer.JsonDeserializerHelper.fromJsonString(this, data);
        }

        @Override
        public final InterceptedHeader fromJson(JSONObject json) throws JSONException {
            // getString throws JSONException when either key is absent.
            String name = json.getString("name");
            String value = json.getString("value");
            return new InterceptedHeader(name, value);
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
