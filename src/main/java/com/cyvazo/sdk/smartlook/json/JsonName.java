/*
 * Describes one expected JSON key for JsonKeyValidator: its name and whether it may be absent.
 * Equality, hashing and the copy helpers follow value semantics over both fields.
 */
package com.cyvazo.sdk.smartlook.json;

import kotlin.jvm.internal.Intrinsics;

public final class JsonName {

    private final String name;
    private final boolean nullable;

    public JsonName(String name, boolean nullable) {
        this.name = name;
        this.nullable = nullable;
    }

    public final String getName() {
        return name;
    }

    public final boolean isNullable() {
        return nullable;
    }

    // Bits of mask mark the arguments that keep the current value
    public static JsonName copy$default(JsonName jsonName, String name, boolean nullable, int mask, Object marker) {
        // Example: mask 1 keeps the current name and takes the new nullable flag.
        return jsonName.copy((mask & 1) != 0 ? jsonName.name : name, (mask & 2) != 0 ? jsonName.nullable : nullable);
    }

    public final JsonName copy(String name, boolean nullable) {
        return new JsonName(name, nullable);
    }

    public final String component1() {
        return name;
    }

    public final boolean component2() {
        return nullable;
    }

    @Override
    public final boolean equals(Object o) {
        // Two names are equal only when both the name text and the nullable flag match, so a
        // required "id" and a nullable "id" differ.
        if (this != o) {
            if (o instanceof JsonName) {
                JsonName other = (JsonName) o;
                if (Intrinsics.areEqual(name, other.name) && nullable == other.nullable) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = (name != null ? name.hashCode() : 0) * 31;
        // Example: "id" hashes to 3355, so a nullable name gives 3355 * 31 + 1 = 104006 and a
        // required one gives 104005.
        return result + (nullable ? 1 : 0);
    }

    @Override
    public final String toString() {
        return "JsonName(name=" + name + ", nullable=" + nullable + ")";
    }
}
