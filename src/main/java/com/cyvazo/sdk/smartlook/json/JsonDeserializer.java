/*
 * Contract for building an object from a JSON object, with a default overload that parses a string
 * first and passes null through as null.
 */
package com.cyvazo.sdk.smartlook.json;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonDeserializer<T> {

    T fromJson(JSONObject json) throws JSONException;

    default T fromJson(String json) {
        return JsonDeserializerHelper.fromJsonString(this, json);
    }

    final class JsonDeserializerHelper {

        public static <T> T fromJsonString(JsonDeserializer<T> deserializer, String json) {
            try {
                if (json == null) {
                    return null;
                }
                return deserializer.fromJson(new JSONObject(json));
            } catch (Throwable throwable) {
                // The cast to E inside rethrow is unchecked and erased, so the original throwable,
                // including a checked JSONException from parsing, reaches the caller unchanged.
                throw JsonDeserializerHelper.<RuntimeException>rethrow(throwable);
            }
        }

        // Rethrows the original exception without declaring it
        @SuppressWarnings("unchecked")
        private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
            throw (E) thrown;
        }

    }

}
