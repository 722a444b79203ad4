package com.cyvazo.sdk.smartlook.api

/**
 * Hands a REST result to a listener that needs only the parsed body or the fact of a failure.
 */
internal class RestCallback<T>(private val listener: Listener<T>) : RestHandler.Callback<T> {

    interface Listener<T> {
        fun onSuccess(result: T)

        fun onFailure()
    }

    override fun onSuccess(code: Int, body: T?) {
        if (body == null) listener.onFailure() else listener.onSuccess(body)
    }

    override fun onError(e: Exception) = listener.onFailure()
}
