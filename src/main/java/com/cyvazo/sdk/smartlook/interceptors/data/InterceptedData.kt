package com.cyvazo.sdk.smartlook.interceptors.data

import com.cyvazo.sdk.smartlook.interceptors.headers.InterceptedHeader

/**
 * What an HTTP interceptor hands over about one request.
 */
data class InterceptedData(
    val url: String,
    val method: String,
    val statusCode: Int,
    val headers: List<InterceptedHeader>
)
