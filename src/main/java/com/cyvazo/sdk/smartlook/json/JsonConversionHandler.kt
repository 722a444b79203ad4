/*
 * Turns any JsonSerializable into compact JSON text through its own toJson.
 */
package com.cyvazo.sdk.smartlook.json

class JsonConversionHandler {

    fun toJson(serializable: JsonSerializable): String = serializable.toJson().toString()
}
