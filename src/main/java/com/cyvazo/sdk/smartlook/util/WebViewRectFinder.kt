package com.cyvazo.sdk.smartlook.util

import android.graphics.Rect
import android.webkit.WebView
import org.json.JSONArray
import java.util.WeakHashMap

/**
 * Finds the form fields of a web page, which are masked like sensitive views. The page is asked
 * for them by script, which answers later, so each call returns the regions that the page
 * reported last (in screen pixels) and asks again.
 */
object WebViewRectFinder {

    private const val SCRIPT = "(function(){var r=[];" +
        "document.querySelectorAll('input,textarea,select').forEach(function(e){" +
        "var b=e.getBoundingClientRect();r.push([b.left,b.top,b.right,b.bottom]);});" +
        "return JSON.stringify(r);})()"

    /**
     * Weak keys, so a WebView that is collected drops out with its regions.
     */
    private val knownRects = WeakHashMap<WebView, List<Rect>>()

    fun getSensitiveRects(webView: WebView): List<Rect> {
        // Posted so the script runs on the view's thread; the first call for a view returns an
        // empty list.
        webView.post {
            webView.evaluateJavascript(SCRIPT) { result -> knownRects[webView] = parse(webView, result) }
        }
        return knownRects[webView] ?: emptyList()
    }

    /**
     * The script's answer is a JSON string holding an array of [left, top, right, bottom] in CSS
     * pixels of the viewport.
     */
    private fun parse(webView: WebView, result: String?): List<Rect> = try {
        // The result arrives JSON-encoded, so wrapping it in [ ] and taking element 0 unquotes it;
        // anything that fails to parse gives an empty list.
        val rects = JSONArray(JSONArray("[$result]").getString(0))
        val location = IntArray(2).also { webView.getLocationOnScreen(it) }
        val scale = DeviceMetrics.density()
        (0 until rects.length()).map { index ->
            val edges = rects.getJSONArray(index)
            // Example: density 2, view at (0, 100), edges [10, 20, 110, 60] give Rect(20, 140,
            // 220, 220); fractions are cut off.
            Rect(
                location[0] + (edges.getDouble(0) * scale).toInt(),
                location[1] + (edges.getDouble(1) * scale).toInt(),
                location[0] + (edges.getDouble(2) * scale).toInt(),
                location[1] + (edges.getDouble(3) * scale).toInt()
            )
        }
    } catch (e: Exception) {
        emptyList()
    }
}
