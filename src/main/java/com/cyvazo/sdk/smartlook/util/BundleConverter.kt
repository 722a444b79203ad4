package com.cyvazo.sdk.smartlook.util

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts bundles and lists to JSON and merges property objects.
 */
object BundleConverter {

    private val TAG = BundleConverter::class.java.simpleName

    /**
     * A null bundle gives null; each value is wrapped the way org.json wraps Java values.
     */
    @JvmStatic
    fun toJson(bundle: Bundle?): JSONObject? {
        if (bundle == null) return null
        return JSONObject().apply {
            for (key in bundle.keySet()) {
                // A value that wrap cannot represent comes back null, and putting null leaves the
                // key out; a null value becomes JSONObject.NULL.
                put(key, JSONObject.wrap(bundle.get(key)))
            }
        }
    }

    @JvmStatic
    fun convert(json: JSONObject?): String? = json?.toString()

    @JvmStatic
    fun toJsonArray(items: List<String>): JSONArray = JSONArray(items)

    /**
     * Returns a new object with the keys of [target], then those of [source]. With [keepExisting]
     * a key that [target] already holds keeps its value; otherwise [source] overwrites it. Neither
     * argument is changed.
     */
    @JvmStatic
    fun merge(target: JSONObject?, source: JSONObject?, keepExisting: Boolean): JSONObject {
        // Copying through toString keeps the nested objects of target apart from the result;
        // values from source are put as they are, so nested ones are shared with it.
        val result = if (target == null) JSONObject() else JSONObject(target.toString())
        source?.keys()?.forEach { key ->
            if (!keepExisting || !result.has(key)) {
                result.put(key, source.get(key))
            }
        }
        return result
    }

    /**
     * Merges the objects in list order; nulls are skipped.
     */
    @JvmStatic
    fun mergeAll(objects: List<JSONObject?>, keepExisting: Boolean): JSONObject =
        objects.fold(JSONObject()) { merged, next -> merge(merged, next, keepExisting) }

    /**
     * Properties hold plain values only: a key whose value is not a string, number or boolean is
     * removed and logged.
     */
    @JvmStatic
    fun validate(properties: JSONObject) {
        // The keys are collected into a list first, so nothing is removed while keys() is being
        // iterated.
        val invalid = properties.keys().asSequence().filter { key ->
            val value = properties.opt(key)
            // An empty key is dropped too, and JSONObject.NULL counts as an invalid value.
            key.isEmpty() || !(value is String || value is Number || value is Boolean)
        }.toList()
        invalid.forEach { key ->
            Logger.warn(-1, TAG, "Property [$key] dropped: only strings, numbers and booleans are allowed")
            properties.remove(key)
        }
    }
}
