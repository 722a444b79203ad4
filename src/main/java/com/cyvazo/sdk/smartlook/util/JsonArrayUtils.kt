package com.cyvazo.sdk.smartlook.util

import com.cyvazo.sdk.smartlook.json.JsonSerializable
import org.json.JSONArray
import org.json.JSONObject

object JsonArrayUtils {

    /**
     * A null array, such as the names of an empty object, gives an empty list.
     */
    @JvmStatic
    fun toStringList(array: JSONArray?): List<String> =
        if (array == null) emptyList() else (0 until array.length()).map { array.getString(it) }

    /**
     * Throws JSONException when an element is not an object.
     */
    @JvmStatic
    fun toJsonObjects(array: JSONArray): List<JSONObject> = (0 until array.length()).map { array.getJSONObject(it) }

    @JvmStatic
    fun toJsonObjectList(array: JSONArray): List<JSONObject> = toJsonObjects(array)

    /**
     * The array keeps the order of the list.
     */
    @JvmStatic
    fun toJsonArray(items: List<JsonSerializable>): JSONArray = JSONArray().apply { items.forEach { put(it.toJson()) } }
}
