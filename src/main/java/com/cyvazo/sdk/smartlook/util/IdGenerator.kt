/*
 * Random UUIDs in 36-character text form, for unique ids.
 */
package com.cyvazo.sdk.smartlook.util

import java.util.UUID

object IdGenerator {

    @JvmStatic
    fun generateId(): String = UUID.randomUUID().toString()
}
