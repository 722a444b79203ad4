package com.cyvazo.sdk.smartlook.api

import com.cyvazo.sdk.smartlook.analytics.event.Event

/**
 * Wrapper for [Event] list
 *
 * @see Event
 */
data class EventsRequest(
    var events: ArrayList<Event>?
)
