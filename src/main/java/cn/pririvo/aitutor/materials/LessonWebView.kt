/*
 * Shows lesson pages in a WebView that loads nothing except the in-memory resources passed in,
 * with file, content, network, storage and cache access turned off. Each request is checked by
 * host, scheme, port, query and method. If it passes and its encoded path is a key in the map, the
 * stored bytes are returned; anything else gets an empty 403. Navigations are cancelled. Blocked
 * navigations, blocked resources and load errors are added to resourceErrors, a copy-on-write list
 * that can be read while WebView callbacks, some of them off the UI thread, keep adding to it.
 */
package cn.pririvo.aitutor.materials

import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayInputStream
import java.util.concurrent.CopyOnWriteArrayList

class LessonWebView(
    context: Context,
    private val resources: Map<String, LocalResource>,
) : WebView(context) {
    data class LocalResource(val mime: String, val bytes: ByteArray)

    val resourceErrors = CopyOnWriteArrayList<String>()
    init {
        settings.javaScriptEnabled = true; settings.allowFileAccess = false; settings.allowContentAccess = false
        settings.domStorageEnabled = false; settings.databaseEnabled = false; settings.blockNetworkLoads = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW; settings.javaScriptCanOpenWindowsAutomatically = false
        settings.setSupportMultipleWindows(false); settings.cacheMode = WebSettings.LOAD_NO_CACHE; setBackgroundColor(Color.WHITE)
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning true cancels the load, so link clicks and script-driven location
                // changes never leave the page; each one is only recorded.
                resourceErrors += "Navigation blocked"; return true
            }
            // Only registered GET resources on the virtual lesson host are served; everything else gets a 403.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val uri = request.url; val local = uri.scheme == "https" && uri.host == "lesson.local" && uri.port == -1 &&
                    uri.query == null && request.method == "GET"
                // The lookup key is the encoded path, so map keys must be stored percent-encoded,
                // for example "/img/a%20b.png" rather than "/img/a b.png".
                val resource = if (local) resources[uri.encodedPath] else null
                return resource?.let { WebResourceResponse(it.mime, "UTF-8", ByteArrayInputStream(it.bytes)) } ?: run {
                    resourceErrors += "Unregistered resource blocked: ${uri.encodedPath}"
                    // A real 403 response is returned instead of null, because null would let the
                    // WebView load the URL by its normal route.
                    WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))
                }
            }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only the numeric error code is recorded, not the URL.
                resourceErrors += "Resource error: ${error.errorCode}"
            }
        }
    }
}
