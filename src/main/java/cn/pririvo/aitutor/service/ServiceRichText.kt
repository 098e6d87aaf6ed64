/*
 * Renders tutor service replies as composables, choosing between plain selectable text, native
 * markdown and an HTML renderer hosted in a WebView. ServiceVerifiedContent decodes delivery
 * content into modes and named sections, titles them through UiCopy keys, and hands each block
 * list to ServiceRichBlocks. ServiceRichBlocks takes a native path when it can; otherwise it
 * fetches images on the IO dispatcher, turns missing images into a text notice, renders markdown
 * to HTML, fills an asset template, and polls the page for readiness and height. A render error,
 * an error reported by the page, or a timeout drops to ReadableBlocks, a flat selectable text
 * view.
 */
package cn.pririvo.aitutor.service

import android.content.Context
import android.text.TextUtils
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.copy.LocalUiCopy
import cn.pririvo.aitutor.core.materials.MarkdownBlocks
import cn.pririvo.aitutor.core.materials.NativeMarkdownParts
import cn.pririvo.aitutor.learning.NativeMarkdownText
import cn.pririvo.aitutor.materials.LessonWebView
import cn.pririvo.aitutor.skill.api.ContentBlock
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Maps a delivery's mode to the UiCopy key for its heading; a mode not listed falls back to
 * service.content.reply where the heading is drawn.
 */
private val deliveryModeKeys = mapOf(
    "ASK_THOUGHT" to "service.content.hintPrompt",
    "HINT" to "service.content.hint",
    "SOLUTION" to "service.content.solution",
    "LESSON" to "service.content.explanation",
    "FEEDBACK" to "service.content.feedback",
)

/**
 * Maps section names to UiCopy title keys; several names share one key, for example
 * misconceptions, tips and pitfalls all show the common-errors title.
 */
private val deliverySectionKeys = mapOf(
    "knowledge" to "service.content.knowledge",
    "studentAnswer" to "service.history.ownAnswer",
    "correctAnswer" to "service.content.correctAnswer",
    "score" to "service.content.score",
    "evidence" to "service.content.evidence",
    "goal" to "service.content.goal",
    "reason" to "service.content.reason",
    "prerequisites" to "service.content.prerequisites",
    "remediation" to "service.content.remediation",
    "explanation" to "service.content.explanation",
    "summary" to "service.content.summary",
    "practice" to "service.content.practice",
    "verification" to "service.content.verify",
    "reasoning" to "service.content.reasoning",
    "answer" to "service.content.answer",
    "methods" to "service.content.methods",
    "steps" to "service.content.steps",
    "examples" to "service.content.examples",
    "reflection" to "service.content.reflection",
    "conditions" to "service.content.conditions",
    "connections" to "service.content.connections",
    "misconceptions" to "service.content.commonErrors",
    "weakness" to "service.content.weakness",
    "plan" to "service.content.plan",
    "check" to "service.content.check",
    "paper" to "service.content.paper",
    "blueprint" to "service.content.blueprint",
    "instructions" to "service.content.instructions",
    "mistakes" to "service.content.mistakes",
    "advice" to "service.content.advice",
    "tips" to "service.content.commonErrors",
    "pitfalls" to "service.content.commonErrors",
)

/**
 * Matches identifier-shaped names such as "stepTwo" or "my_key", so raw protocol keys are not
 * shown to the user as titles.
 */
private val deliveryProtocolKey = Regex("[a-zA-Z][a-zA-Z0-9_-]*")

/**
 * Resolution order: the copy text for a known key; else the name itself when non-blank and not
 * identifier-shaped (e.g. "Worked example", with a space, is shown as is, but "workedExample" is
 * not); else the generic explanation title.
 */
fun deliverySectionTitle(copy: UiCopy, name: String): String =
    deliverySectionKeys[name]?.let(copy::get)
        ?: name.takeIf { it.isNotBlank() && !deliveryProtocolKey.matches(it) }
        ?: copy.get("service.content.explanation")

@Composable
fun ServiceVerifiedContent(content: String, fallback: String, api: ApiClient) {
    val copy = LocalUiCopy.current
    // Decoding runs again only when content changes.
    val deliveries = remember(content) { DeliveryContent.decode(content) }
    // An empty decode shows the fallback through ServiceRichText, or a reload prompt when the
    // fallback is blank.
    if (deliveries.isEmpty()) {
        if (fallback.isNotBlank()) ServiceRichText(fallback) else Text(copy["service.content.reload"])
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        deliveries.forEach { delivery ->
            if (deliveries.size > 1) {
                Text(
                    copy[deliveryModeKeys[delivery.mode] ?: "service.content.reply"],
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            if (delivery.blocks.isNotEmpty()) ServiceRichBlocks(delivery.blocks, api)
            // Sections with no blocks are skipped entirely, title included.
            delivery.sections.forEach { (name, blocks) ->
                if (blocks.isNotEmpty()) {
                    Text(
                        deliverySectionTitle(copy, name),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    ServiceRichBlocks(blocks, api)
                }
            }
        }
    }
}

@Composable
fun ServiceRichText(text: String) {
    // Plain text skips markdown work and goes straight into a selectable Text; otherwise it
    // becomes one Text block with a null api, so no image can be fetched for it.
    if (MarkdownBlocks.isPlainText(text)) {
        SelectionContainer { Text(text) }
    } else {
        ServiceRichBlocks(listOf(ContentBlock.Text(text)), null)
    }
}

@Composable
private fun ReadableBlocks(blocks: List<ContentBlock>) {
    SelectionContainer {
        Text(
            blocks.joinToString("\n\n") {
                when (it) {
                    is ContentBlock.Text -> it.markdown
                    is ContentBlock.Math -> it.latex
                    is ContentBlock.Image -> it.caption
                    is ContentBlock.Table ->
                        buildList {
                            add(it.headers)
                            addAll(it.rows)
                        }.joinToString("\n") { row -> row.joinToString(" | ") }
                }
            },
        )
    }
}

@Composable
private fun ServiceRichBlocks(blocks: List<ContentBlock>, api: ApiClient?) {
    val copy = LocalUiCopy.current
    // True only when every block is Text whose markdown needs neither a formula view nor an image;
    // an empty list is also true and yields an empty Column.
    val simpleText =
        remember(blocks) {
            blocks.all {
                it is ContentBlock.Text &&
                    !NativeMarkdownParts.requiresFormulaView(it.markdown) &&
                    !NativeMarkdownParts.hasImage(it.markdown)
            }
        }
    if (simpleText) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // filterIsInstance drops nothing here, because simpleText already holds only when
            // every block is Text.
            blocks.filterIsInstance<ContentBlock.Text>().forEach {
                if (MarkdownBlocks.isPlainText(it.markdown)) {
                    SelectionContainer { Text(it.markdown) }
                } else {
                    NativeMarkdownText(it.markdown)
                }
            }
        }
        return
    }
    val context = LocalContext.current
    val density = LocalDensity.current
    // Both image states are keyed on blocks, so a new block list resets them; with no Image blocks
    // imagesReady starts true and the effect below does nothing.
    var loadedImages by remember(blocks) { mutableStateOf<Map<String, BinaryResponse>>(emptyMap()) }
    var imagesReady by remember(blocks) { mutableStateOf(blocks.none { it is ContentBlock.Image }) }
    LaunchedEffect(blocks) {
        if (!imagesReady) {
            // Each image is fetched on its own: a null api, a thrown fetch, or a mime outside the
            // four allowed types drops only that image and leaves it out of the map.
            loadedImages = withContext(Dispatchers.IO) {
                blocks.filterIsInstance<ContentBlock.Image>()
                    .mapNotNull { image ->
                        runCatching {
                            val value = api?.image(image.assetId) ?: return@runCatching null
                            require(value.mime in setOf("image/png", "image/jpeg", "image/webp", "image/svg+xml"))
                            image.assetId to value
                        }.getOrNull()
                    }
                    .toMap()
            }
            imagesReady = true
        }
    }
    // A progress bar stands in until image loading has finished.
    if (!imagesReady) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
        return
    }
    // Images missing from loadedImages become a Text block with the localized unavailable message
    // carrying the caption, so the HTML never points at an asset that was not loaded.
    val renderBlocks = remember(blocks, loadedImages, copy) {
        blocks.map { block ->
            if (block is ContentBlock.Image && loadedImages[block.assetId] == null) {
                ContentBlock.Text(copy.format("service.content.imageUnavailable", "caption" to block.caption))
            } else {
                block
            }
        }
    }
    val document = remember(renderBlocks) { MarkdownBlocks.render(renderBlocks) }
    // When markdown rendering reports errors, the plain readable text is shown instead of a partly
    // rendered page.
    if (document.errors.isNotEmpty()) {
        ReadableBlocks(renderBlocks)
        return
    }
    // Resources are keyed by request path: the renderer assets, each loaded image under
    // /asset/<assetId>, and the filled document at /renderer/document.html; the map is rebuilt
    // when blocks, images, font scale or copy change.
    val resources =
        remember(renderBlocks, loadedImages, density.fontScale, copy) {
            buildMap {
                includeAsset(context, "renderer")
                loadedImages.forEach { (assetId, image) ->
                    put("/asset/$assetId", LessonWebView.LocalResource(image.mime, image.bytes))
                }
                val template =
                    context.assets.open("renderer/document.html")
                        .bufferedReader(Charsets.UTF_8)
                        .use { it.readText() }
                val unavailable = TextUtils.htmlEncode(copy["service.content.imageUnavailable"])
                // FONT becomes pixels as 16 times density times font scale, e.g. 16 × 2.75 × 1.0
                // gives 44.0; the tag replacements need exact matches in the template, otherwise
                // the class or attribute is silently not added.
                val html =
                    template
                        .replace("{{FONT}}", (16f * density.density * density.fontScale).toString())
                        .replace("<html lang=\"zh-CN\">", "<html lang=\"zh-CN\" class=\"service-content\">")
                        .replace("<main id=\"lesson\">", "<main id=\"lesson\" data-image-unavailable=\"$unavailable\">")
                        .replace("{{CONTENT}}", document.html)
                        .toByteArray(Charsets.UTF_8)
                put("/renderer/document.html", LessonWebView.LocalResource("text/html", html))
            }
        }
    // Height starts at 160 px until the page reports its measured height; both states reset when
    // resources change.
    var height by remember(resources) { mutableIntStateOf(160) }
    var rendererFailed by remember(resources) { mutableStateOf(false) }
    if (rendererFailed) {
        ReadableBlocks(renderBlocks)
        return
    }
    // key(resources) creates a fresh WebView for each resource set, and the previous one is
    // destroyed by its DisposableEffect.
    key(resources) {
        val web = remember {
            LessonWebView(context, resources).apply {
                // Text zoom is pinned at 100 so that font size comes only from the FONT value,
                // which already includes fontScale.
                settings.textZoom = 100
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                setInitialScale(100)
                setLayerType(View.LAYER_TYPE_NONE, null)
                loadUrl("https://lesson.local/renderer/document.html")
            }
        }
        // Polls run 100 ms apart within an 8 s budget, so there are at most about 80 of them; a
        // timeout yields null.
        LaunchedEffect(web) {
            // Poll the page until the renderer reports it is ready, then read the measured height.
            val measured =
                withTimeoutOrNull(8_000) {
                    var state: JsonObject? = null
                    while (state == null) {
                        delay(100)
                        state = lessonState(web)?.takeIf { it.str("ready") == "true" }
                    }
                    // A non-empty errors array in the page state counts as failure.
                    if ((state["errors"] as? JsonArray)?.isNotEmpty() == true) {
                        return@withTimeoutOrNull null
                    }
                    // Height must parse as an Int in 1..200000 px; zero, negative, larger or
                    // non-numeric values give null, which marks failure.
                    state.str("height").toIntOrNull()?.takeIf { it in 1..200_000 }
                }
            // Any null result sets rendererFailed, which swaps the WebView for ReadableBlocks on
            // the next composition.
            if (measured != null) height = measured else rendererFailed = true
        }
        AndroidView(
            factory = { web },
            modifier = Modifier.fillMaxWidth().height(with(density) { height.toDp() }),
        )
        // The WebView is destroyed when this key group leaves composition.
        DisposableEffect(web) { onDispose { web.destroy() } }
    }
}

// Adds every renderer asset with a known type under "/<asset path>", walking directories recursively.
private fun MutableMap<String, LessonWebView.LocalResource>.includeAsset(context: Context, path: String) {
    // AssetManager.list returns nothing for a plain file, so a non-empty list is treated as a
    // directory and walked.
    val children = context.assets.list(path).orEmpty()
    if (children.isNotEmpty()) {
        children.forEach { includeAsset(context, "$path/$it") }
        return
    }
    // Files with any other extension are skipped and never added.
    val mime = when {
        path.endsWith(".js") -> "application/javascript"
        path.endsWith(".css") -> "text/css"
        path.endsWith(".woff2") -> "font/woff2"
        path.endsWith(".woff") -> "font/woff"
        path.endsWith(".ttf") -> "font/ttf"
        else -> return
    }
    put("/$path", LessonWebView.LocalResource(mime, context.assets.open(path).use { it.readBytes() }))
}

// Reads the page's window.lessonState; null when it cannot be parsed.
private suspend fun lessonState(view: LessonWebView): JsonObject? = suspendCancellableCoroutine { cont ->
    view.evaluateJavascript("JSON.stringify(window.lessonState || {})") { raw ->
        val state = runCatching {
            // evaluateJavascript hands back its result JSON-encoded, so the stringified object
            // arrives as a quoted string; the first parse unwraps that string and the second
            // parses the object, with a missing window.lessonState giving {}.
            serviceJson.parseToJsonElement(
                serviceJson.parseToJsonElement(raw).jsonPrimitive.content,
            ).jsonObject
        }
        // The callback resumes only while the coroutine is still active, because the poll may
        // already have been cancelled by the timeout.
        if (cont.isActive) cont.resume(state.getOrNull())
    }
}
