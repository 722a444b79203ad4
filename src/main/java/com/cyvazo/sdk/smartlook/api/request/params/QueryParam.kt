/*
 * A name and value pair that RestHandler URL-encodes into a query string.
 */
package com.cyvazo.sdk.smartlook.api.request.params

data class QueryParam(val name: String, val value: String)
