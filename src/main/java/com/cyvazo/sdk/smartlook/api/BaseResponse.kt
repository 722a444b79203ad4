package com.cyvazo.sdk.smartlook.api

/**
 * Common part of the server's answers: whether the call went through.
 */
open class BaseResponse {
    var ok: Boolean = false
}
