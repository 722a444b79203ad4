/*
 * Checks that a JSON string's top-level keys match a list of expected names: each name not marked
 * nullable must be present, and no key outside the list may appear. Values are never inspected, so
 * nullable only decides whether a key may be missing.
 */
package com.cyvazo.sdk.smartlook.json;

import com.cyvazo.sdk.smartlook.util.JsonArrayUtils;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class JsonKeyValidator {

    public static final JsonKeyValidator instance = new JsonKeyValidator();

    private JsonKeyValidator() {
        // Singleton
    }

    public final boolean validateKeys(String json, List<JsonName> jsonNames) {
        JSONObject jsonObject;
        // Null or empty input counts as valid, while text that does not parse as a JSON object is
        // invalid.
        if (json == null || json.length() == 0) {
            return true;
        }
        try {
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            return false;
        }
        // Every name that is not nullable has to be present in the object
        boolean allRequiredPresent = true;
        for (JsonName jsonName : jsonNames) {
            if (!jsonName.isNullable() && !jsonObject.has(jsonName.getName())) {
                allRequiredPresent = false;
                break;
            }
        }
        if (allRequiredPresent) {
            // Example with names id (not nullable) and tag (nullable): {"id":1} passes, {"tag":2}
            // fails the first loop, and {"id":1,"x":2} fails the loop below.
            List<String> keys = JsonArrayUtils.toStringList(jsonObject.names());
            // Every key of the object has to be one of the known names
            boolean allKeysKnown = true;
            for (String key : keys) {
                boolean known = false;
                for (JsonName jsonName : jsonNames) {
                    if (Intrinsics.areEqual(key, jsonName.getName())) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    allKeysKnown = false;
                    break;
                }
            }
            if (allKeysKnown) {
                return true;
            }
        }
        return false;
    }

}
