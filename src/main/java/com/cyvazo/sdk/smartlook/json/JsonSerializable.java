/*
 * Contract for types that can write themselves into a JSONObject.
 */
package com.cyvazo.sdk.smartlook.json;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonSerializable {

    JSONObject toJson() throws JSONException;

}
