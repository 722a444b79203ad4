package com.cyvazo.sdk.smartlook.api.request

/**
 * Upload addresses on the writer host that the server names in its check response.
 */
object UrlBuilder {

    fun buildRecordingUrl(writerHost: String) = "$writerHost/rec/v1/record"

    fun buildEventsUrl(writerHost: String) = "$writerHost/rec/v1/events"
}
