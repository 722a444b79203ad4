/*
 * Every call is a POST run on one daemon worker thread, so requests go out one at a time in the
 * order submitted, and each outcome is posted back to the main looper as onSuccess or onError. The
 * public methods differ only in URL, body and parser. JSON bodies go through postJson and upload
 * parts through postMultipart, and both end in send, which builds the query, writes the body,
 * checks the status and parses the answer.
 */
package com.cyvazo.sdk.smartlook.api

import android.os.Handler
import android.os.Looper
import com.cyvazo.sdk.smartlook.analytics.event.Event
import com.cyvazo.sdk.smartlook.api.model.SettingsRequest
import com.cyvazo.sdk.smartlook.api.request.params.QueryParam
import com.cyvazo.sdk.smartlook.api.request.params.multipart.FilePart
import com.cyvazo.sdk.smartlook.api.request.params.multipart.Part
import com.cyvazo.sdk.smartlook.api.request.params.multipart.StringPart
import com.cyvazo.sdk.smartlook.core.ScreenInfo
import com.cyvazo.sdk.smartlook.json.JsonDeserializer
import com.cyvazo.sdk.smartlook.util.IdGenerator
import com.cyvazo.sdk.smartlook.util.Logger
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * Talks HTTP to the recording server off the main thread and hands every result to the main
 * looper. A non-2xx answer or a body that does not parse is an error.
 */
internal class RestHandler {

    interface Callback<T> {
        fun onSuccess(code: Int, body: T?)

        fun onError(e: Exception)
    }

    private val executor = Executors.newSingleThreadExecutor { Thread(it, "sdk-rest").apply { isDaemon = true } }
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Read anew for each request; a missing host meta-data makes getServerHost throw.
     */
    private fun apiUrl(call: String) = "${ScreenInfo.BusinessDependencies.getServer().getServerHost()}/api/v1/$call"

    /**
     * URLs are passed as lambdas so the host lookup runs on the worker thread, where its exception
     * reaches onError instead of the caller.
     */
    fun check(request: CheckRequest, callback: Callback<CheckResponse>) =
        postJson({ apiUrl("check") }, request.toJson().toString(), emptyList(), CheckResponse.Companion, callback)

    fun sendSettings(request: SettingsRequest, callback: Callback<GeneralResponse>) =
        postJson({ apiUrl("settings") }, request.toJson().toString(), emptyList(), GeneralResponse.Companion, callback)

    fun init(request: InitRequest, params: List<QueryParam>, callback: Callback<InitResponse>) =
        postJson({ apiUrl("init") }, request.toJson().toString(), params, InitResponse.Companion, callback)

    fun update(request: UpdateRequest, callback: Callback<GeneralResponse>) =
        postJson({ apiUrl("update") }, request.toJson().toString(), emptyList(), GeneralResponse.Companion, callback)

    fun postEvents(url: String, events: List<Event>, params: List<QueryParam>, callback: Callback<GeneralResponse>) {
        val body = JSONArray().apply { events.forEach { put(it.toJson()) } }.toString()
        postJson({ url }, body, params, GeneralResponse.Companion, callback)
    }

    fun postMultipart(url: String, parts: List<Part>, params: List<QueryParam>, callback: Callback<Void>) {
        // A fresh id per request keeps the boundary unique to this body.
        val boundary = "----sdk-${IdGenerator.generateId()}"
        send({ url }, params, "multipart/form-data; boundary=$boundary", { writeMultipart(it, boundary, parts) }, null, callback)
    }

    private fun <T> postJson(url: () -> String, body: String, params: List<QueryParam>, parser: JsonDeserializer<T>, callback: Callback<T>) =
        send(url, params, "application/json; charset=utf-8", { it.write(body.toByteArray()) }, parser, callback)

    private fun <T> send(url: () -> String, params: List<QueryParam>, contentType: String, writeBody: (OutputStream) -> Unit,
                         parser: JsonDeserializer<T>?, callback: Callback<T>) {
        executor.execute {
            try {
                // Names and values are URL-encoded as UTF-8 form data, so name "a b" with value
                // "x&y" becomes a+b=x%26y; with no params no question mark is added.
                val query = params.joinToString("&") { "${encode(it.name)}=${encode(it.value)}" }
                val connection = URL(if (query.isEmpty()) url() else "${url()}?$query").openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.connectTimeout = TIMEOUT_MS
                    connection.readTimeout = TIMEOUT_MS
                    connection.setRequestProperty("Content-Type", contentType)
                    connection.outputStream.use(writeBody)
                    val code = connection.responseCode
                    // Non-2xx answers carry their body on the error stream, which may be null,
                    // hence the optional read.
                    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                    val text = stream?.bufferedReader()?.use { it.readText() }
                    // The message holds the status and the body, so the warning logged below shows
                    // why the call failed.
                    if (code !in 200..299) throw IOException("HTTP $code from ${connection.url}: $text")
                    // With no parser the result is null. With a parser, an empty or non-object
                    // body throws a JSONException, which is reported through onError.
                    val result = parser?.fromJson(JSONObject(text ?: ""))
                    // Parsing happens on the worker thread; only the callback runs on the main
                    // looper.
                    mainHandler.post { callback.onSuccess(code, result) }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Logger.warn(-1, TAG, "Request failed: $e")
                mainHandler.post { callback.onError(e) }
            }
        }
    }

    private fun writeMultipart(out: OutputStream, boundary: String, parts: List<Part>) {
        for (part in parts) {
            // Each part has a boundary line, a disposition with its name, a content type, a blank
            // line, then the raw content and a CRLF. Files are streamed by copyTo rather than
            // loaded whole.
            val header = StringBuilder("--$boundary\r\nContent-Disposition: form-data; name=\"${part.name}\"")
            when (part) {
                is FilePart -> header.append("; filename=\"${part.file.name}\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                is StringPart -> header.append("\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n")
            }
            out.write(header.toString().toByteArray())
            when (part) {
                is FilePart -> part.file.inputStream().use { it.copyTo(out) }
                is StringPart -> out.write(part.value.toByteArray())
            }
            out.write("\r\n".toByteArray())
        }
        // The closing boundary ends with two extra dashes, as multipart/form-data requires.
        out.write("--$boundary--\r\n".toByteArray())
    }

    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")

    companion object {
        private val TAG = RestHandler::class.java.simpleName
        // Applies separately to connecting and to each read.
        private const val TIMEOUT_MS = 15_000
    }
}
