package cn.pririvo.aitutor.materials

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import cn.pririvo.aitutor.core.materials.MarkdownBlocks
import cn.pririvo.aitutor.core.records.AssetRef
import cn.pririvo.aitutor.core.records.AssetStore
import cn.pririvo.aitutor.skill.api.ContentBlock
import cn.pririvo.aitutor.skill.api.ContentBundle
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.math.ceil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Lays content blocks out in assets/renderer/document.html inside an off-screen [LessonWebView],
 * reads the measured height from the page's window.lessonState, and then draws the page as bitmap
 * tiles or hands its view to a screen. Each document keeps its view until [release].
 */
class MaterialRenderer(
    private val context: Context,
    private val assets: AssetStore,
    private val fontScale: Float = 1f,
) {
    private val views = ConcurrentHashMap<String, LessonWebView>()

    suspend fun render(bundle: ContentBundle, workspaceId: String, widthPx: Int, textSizePx: Float): LayoutDocument =
        layout(bundle.blocks, workspaceId, widthPx, fontSize = textSizePx)

    /**
     * [scale] is the number of bitmap pixels per CSS pixel; [fontSize] is the body text size in
     * bitmap pixels, 16 dp at the user's font scale unless given.
     */
    suspend fun layout(
        blocks: List<ContentBlock>,
        workspaceId: String,
        widthPx: Int,
        scale: Int = 1,
        fontSize: Float = 16f * context.resources.displayMetrics.density * fontScale,
    ): LayoutDocument {
        require(widthPx in 1..4_096 && scale >= 1)
        val document = MarkdownBlocks.render(blocks)
        val errors = mutableListOf<String>()
        errors += document.errors
        val used = mutableListOf<AssetRef>()
        val resources = withContext(Dispatchers.IO) {
            buildMap {
                includeRendererFiles("renderer")
                blocks.filterIsInstance<ContentBlock.Image>().forEach { image ->
                    try {
                        val ref = assets.resolve(workspaceId, image.assetId)
                        val bytes = assets.open(workspaceId, ref.id).use { it.readBytes() }
                        used += ref
                        put("/asset/${ref.id}", LessonWebView.LocalResource(ref.mimeType, bytes))
                    } catch (_: Exception) {
                        errors += "Asset unavailable: ${image.assetId}"
                    }
                }
                val html = context.assets.open("renderer/document.html").bufferedReader(Charsets.UTF_8).use { it.readText() }
                    .replace("{{FONT}}", (fontSize / scale).toString())
                    .replace("{{CONTENT}}", document.html)
                put("/renderer/document.html", LessonWebView.LocalResource("text/html", html.toByteArray(Charsets.UTF_8)))
            }
        }
        return withContext(Dispatchers.Main) {
            val view = LessonWebView(context, resources)
            view.settings.textZoom = 100
            view.setInitialScale(100 * scale)
            view.place(widthPx, 1)
            view.loadUrl("https://lesson.local/renderer/document.html")
            // The page reports ready once its images have settled; it is polled like ServiceRichText.
            val state = try { withTimeoutOrNull(8_000) {
                var ready: JsonObject? = null
                while (ready == null) {
                    delay(100)
                    ready = lessonState(view)?.takeIf { it["ready"]?.jsonPrimitive?.contentOrNull == "true" }
                }
                ready
            } } catch (e: CancellationException) {
                view.destroy()
                throw e
            }
            val cssHeight = state?.get("height")?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
            val height = cssHeight?.let { ceil(it * scale).toInt() } ?: 0
            if (state == null) errors += "Renderer did not report ready"
            (state?.get("errors") as? JsonArray)?.forEach { errors += (it as? JsonPrimitive)?.content ?: it.toString() }
            if (state != null && height !in 1..200_000) errors += "Invalid height: $cssHeight"
            errors += view.resourceErrors
            if (height > 0) view.place(widthPx, height)
            val id = UUID.randomUUID().toString()
            views[id] = view
            LayoutDocument(id, height, used, errors)
        }
    }

    /** Draws [rows] rows of the laid-out page from [top] on; the last tile may be shorter. */
    suspend fun renderTile(doc: LayoutDocument, top: Int, rows: Int): Bitmap = withContext(Dispatchers.Main) {
        val view = checkNotNull(views[doc.id]) { "Document released" }
        require(top in 0 until doc.totalHeightPx && rows > 0)
        val tile = Bitmap.createBitmap(view.width, minOf(rows, doc.totalHeightPx - top), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(tile)
        canvas.translate(0f, -top.toFloat())
        view.draw(canvas)
        tile
    }

    /** The document's own view, for a screen to show; it stays the renderer's until [release]. */
    fun liveView(doc: LayoutDocument): WebView = checkNotNull(views[doc.id]) { "Document released" }

    suspend fun release(doc: LayoutDocument) {
        withContext(Dispatchers.Main) { views.remove(doc.id)?.destroy() }
    }

    private fun View.place(width: Int, height: Int) {
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(0, 0, width, height)
    }

    // Every script, style and font under renderer/ is served at /renderer/<path>.
    private fun MutableMap<String, LessonWebView.LocalResource>.includeRendererFiles(path: String) {
        val children = context.assets.list(path).orEmpty()
        if (children.isNotEmpty()) return children.forEach { includeRendererFiles("$path/$it") }
        val mime = when (path.substringAfterLast('.')) {
            "js" -> "application/javascript"
            "css" -> "text/css"
            "woff2" -> "font/woff2"
            "woff" -> "font/woff"
            "ttf" -> "font/ttf"
            else -> return
        }
        put("/$path", LessonWebView.LocalResource(mime, context.assets.open(path).use { it.readBytes() }))
    }

    private suspend fun lessonState(view: WebView): JsonObject? = suspendCancellableCoroutine { cont ->
        view.evaluateJavascript("JSON.stringify(window.lessonState || {})") { raw ->
            // The result arrives as a JSON string literal holding the stringified state.
            val state = runCatching { Json.parseToJsonElement(Json.parseToJsonElement(raw).jsonPrimitive.content).jsonObject }
            if (cont.isActive) cont.resume(state.getOrNull())
        }
    }
}
