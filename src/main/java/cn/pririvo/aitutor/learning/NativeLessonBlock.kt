/*
 * Renders lesson content blocks in Compose and reports when each one has been fully displayed.
 * RichBlock is the entry point and dispatches by block kind. Plain Markdown goes to a selectable
 * native TextView, and tables become a scrollable grid whose cells recurse back into RichBlock.
 * Formulas, images and other blocks go to a renderer-backed live view. Each path tracks completion
 * in per-part or per-cell state maps, and it calls its onDisplayed callback only once every piece
 * is marked. Rendered documents are held while shown and released through the renderer when their
 * coroutine ends.
 */
package cn.pririvo.aitutor.learning

import androidx.compose.runtime.MutableState
import cn.pririvo.aitutor.materials.LayoutDocument
import cn.pririvo.aitutor.materials.MaterialRenderer
import cn.pririvo.aitutor.skill.api.ContentBlock
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext
import android.graphics.Color
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.materials.NativeMarkdownParts
import cn.pririvo.aitutor.skill.api.ContentBundle
import io.noties.markwon.Markwon
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin
import io.noties.markwon.ext.tables.TablePlugin
import kotlin.coroutines.cancellation.CancellationException

@Suppress("LongParameterList")
private suspend fun showDirectLessonDocument(
    renderer: MaterialRenderer,
    block: ContentBlock,
    workspace: String,
    width: Int,
    fontSize: Float,
    failed: MutableState<Boolean>,
    document: MutableState<LayoutDocument?>
) {
    // Lays out the single block, then publishes it and suspends until cancelled. If the layout
    // reports errors, it marks the block as failed instead. Either way, the finally block releases
    // the layout.
    val latest = renderer.layout(listOf(block), workspace, width, fontSize = fontSize)
    try {
        if (latest.errors.isEmpty()) {
            document.value = latest
            awaitCancellation()
        }
        failed.value = true
    } finally {
        // Release runs under NonCancellable so that this suspending cleanup still completes while
        // the coroutine is being cancelled.
        withContext(NonCancellable) { renderer.release(latest) }
    }
}

@Composable
fun RichBlock(
    copy: UiCopy,
    graph: AppGraph,
    workspace: String,
    block: ContentBlock,
    showLoading: Boolean = true,
    onDisplayed: () -> Unit,
) {
    when (block) {
        is ContentBlock.Text -> {
            // Splitting is remembered per block, so the same block is not parsed again on each
            // recomposition.
            val parts = remember(block) { NativeMarkdownParts.split(block.markdown) }
            val viewport = LocalConfiguration.current.let { it.screenWidthDp to it.screenHeightDp }
            val measurementDensity = LocalDensity.current
            // Marks each part index once it has been displayed; reset when layout inputs change.
            val measuredParts = remember(block, viewport, measurementDensity) { mutableStateMapOf<Int, Boolean>() }
            // Holds the newest callback, so the effect below calls whatever onDisplayed the caller
            // passed most recently rather than the one captured at launch.
            val currentOnDisplayed = rememberUpdatedState(onDisplayed)
            // The effect is keyed on the all-displayed boolean, so it reruns only when that value
            // flips, and the callback fires when it becomes true. With zero parts, all() is
            // already true and the callback fires at once.
            LaunchedEffect(parts.indices.all { measuredParts[it] == true }) {
                if (parts.indices.all { measuredParts[it] == true }) currentOnDisplayed.value()
            }
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                parts.forEachIndexed { index, part ->
                    key(index, part) {
                        // Each part gets its own stable callback that marks only its index, for
                        // example index 2 of three parts.
                        val complete = remember(measuredParts, index) { { measuredParts[index] = true } }
                        when (part) {
                            is ContentBlock.Text -> {
                                val markdown = part.markdown
                                val needsBitmap = remember(part) {
                                    // Formulas and images cannot be drawn by the TextView path, so
                                    // such parts use the renderer-backed document view.
                                    NativeMarkdownParts.requiresFormulaView(part.markdown) || NativeMarkdownParts.hasImage(part.markdown)
                                }
                                if (needsBitmap) {
                                    DirectLessonDocument(copy, graph, workspace, part, showLoading, complete)
                                } else {
                                    NativeMarkdownText(markdown, complete)
                                }
                            }
                            else -> NativeLessonTable(copy, graph, workspace, part as ContentBlock.Table, showLoading, complete)
                        }
                    }
                }
            }
        }
        is ContentBlock.Table -> NativeLessonTable(copy, graph, workspace, block, showLoading, onDisplayed)
        else -> DirectLessonDocument(copy, graph, workspace, block, showLoading, onDisplayed)
    }
}

/**
 * Renders Markdown without formulas or images in a selectable native TextView.
 */
@Composable
fun NativeMarkdownText(markdown: String, onDisplayed: () -> Unit = {}) {
    val context = LocalContext.current
    val engine = remember(context) {
        Markwon.builder(context).usePlugin(StrikethroughPlugin.create()).usePlugin(TablePlugin.create(context)).build()
    }
    // Parsing is cached per engine and Markdown string.
    val parsed = remember(engine, markdown) {
        SpannableString(engine.toMarkdown(markdown)).also { text ->
            // Remove clickable spans so links are not interactive; the Markdown styling stays.
            text.getSpans(0, text.length, ClickableSpan::class.java).forEach(text::removeSpan)
        }
    }
    val density = LocalDensity.current
    // The text size is taken in pixels to match the COMPLEX_UNIT_PX call below.
    val renderedTextSize = with(density) { MaterialTheme.typography.bodyLarge.fontSize.toPx() }
    val textColor = MaterialTheme.colorScheme.onSurface.toArgb()
    // Being a data class, this compares by value. Stored as the view's tag, it lets update() skip
    // work when the source, colour and size are unchanged.
    val textState = NativeTextBinding(markdown, textColor, renderedTextSize)
    AndroidView(
        factory = {
            TextView(it).apply {
                setPadding(0, 0, 0, 0)
                includeFontPadding = false
                setBackgroundColor(Color.TRANSPARENT)
                minLines = 1
                setTextIsSelectable(true)
                setLineSpacing(0f, 1.45f)
            }
        },
        modifier = Modifier.fillMaxWidth().testTag("native-markdown").fullyViewed(markdown, onDisplayed = onDisplayed),
        update = { text ->
            // Only re-apply text and styling when the bound content changed.
            if (text.tag != textState) {
                text.setTextColor(textState.color)
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textState.size)
                // Applies the already parsed spans, which have their clickable spans removed, so
                // the Markdown is not parsed again here.
                engine.setParsedMarkdown(text, parsed)
                text.setTextIsSelectable(true)
                // Selectability is set again after the text is set, so the view stays selectable
                // with links inert.
                text.setLinksClickable(false)
                text.tag = textState
            }
        },
    )
}

@Composable
private fun NativeLessonTable(
    copy: UiCopy,
    graph: AppGraph,
    workspace: String,
    block: ContentBlock.Table,
    showLoading: Boolean,
    onDisplayed: () -> Unit,
) {
    // The table must have at least one header, and every row must have exactly as many cells as
    // headers. Otherwise only the failure text is shown and no display callback is made.
    if (block.headers.isEmpty() || block.rows.any { it.size != block.headers.size }) { Text(copy["chat.material.failed"]); return }
    // The header is rendered as row 0, so cell indices cover the header plus all body rows.
    val rows = listOf(block.headers) + block.rows
    val viewport = LocalConfiguration.current.let { it.screenWidthDp to it.screenHeightDp }
    val measurementDensity = LocalDensity.current
    val measuredCells = remember(block, viewport, measurementDensity) { mutableStateMapOf<Int, Boolean>() }
    val currentOnDisplayed = rememberUpdatedState(onDisplayed)
    // Cells are numbered rowIndex × columns + columnIndex. For example, 3 headers and 2 body rows
    // give 9 cells, indexed 0 to 8, and all nine must be marked.
    val complete = (0 until rows.size * block.headers.size).all { measuredCells[it] == true }
    LaunchedEffect(complete) { if (complete) currentOnDisplayed.value() }
    BoxWithConstraints(Modifier.fillMaxWidth().testTag("native-table")) {
        val density = LocalDensity.current
        // Widest of: an even share of the width, a font-scaled minimum and a fixed pixel minimum.
        val cellWidth = maxOf(
            maxWidth / block.headers.size.toFloat(),
            120.dp * density.fontScale,
            240.dp / density.density + 16.dp,
        )
        // When the cells together exceed the available width, the grid scrolls sideways.
        Column(Modifier.horizontalScroll(rememberScrollState())) {
            rows.forEachIndexed { rowIndex, cells ->
                Row(Modifier.width(cellWidth * block.headers.size.toFloat())) {
                    cells.forEachIndexed { columnIndex, cell ->
                        Box(Modifier.width(cellWidth).border(0.5.dp, MaterialTheme.colorScheme.outlineVariant).background(if (rowIndex == 0) MaterialTheme.colorScheme.surfaceContainerHigh else MaterialTheme.colorScheme.background).padding(8.dp)) {
                            // Row 1, column 2 of a three-column table marks index 1 × 3 + 2 = 5.
                            val cellCallback = remember(measuredCells, rowIndex, columnIndex, block) { { measuredCells[rowIndex * block.headers.size + columnIndex] = true } }
                            // Each cell's text goes back through RichBlock, so cells can
                            // themselves contain formulas, images or split parts.
                            RichBlock(copy, graph, workspace, ContentBlock.Text(cell), showLoading, cellCallback)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DirectLessonDocument(
    copy: UiCopy,
    graph: AppGraph,
    workspace: String,
    block: ContentBlock,
    showLoading: Boolean,
    onDisplayed: () -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val context = LocalContext.current
        val density = LocalDensity.current
        // A new renderer is built only when the context or font scale changes.
        val renderer = remember(context, density.fontScale) { MaterialRenderer(context, graph.assets, density.fontScale) }
        // Clamped to between 240 and 4096 pixels. For example, a 200px box is rendered at 240px.
        val widthPx = with(density) { maxWidth.roundToPx() }.coerceIn(240, 4096)
        val textSizePx = with(density) { MaterialTheme.typography.bodyLarge.fontSize.toPx() }
        // This state and the failed flag reset whenever the block, workspace, width or text size
        // changes, so a stale document is not shown for new inputs.
        var document by remember(block, workspace, widthPx, textSizePx) { mutableStateOf<LayoutDocument?>(null) }
        var failed by remember(block, workspace, widthPx, textSizePx) { mutableStateOf(false) }
        LaunchedEffect(block, workspace, widthPx, textSizePx, renderer) {
            failed = false
            var latest: LayoutDocument? = null
            try {
                latest = renderer.render(ContentBundle(listOf(block)), workspace, widthPx, textSizePx)
                document = latest
                // Keeps the rendered document alive until an input changes or the composable
                // leaves, at which point the finally block releases it.
                awaitCancellation()
            } catch (error: CancellationException) {
                // Cancellation is rethrown, so leaving the composition or changing inputs is never
                // shown as a failure.
                throw error
            } catch (error: Exception) {
                failed = true
            } finally {
                // The release happens only if rendering succeeded. It runs under NonCancellable,
                // so it completes during cancellation.
                latest?.let { rendered -> withContext(NonCancellable) { renderer.release(rendered) } }
            }
        }
        val rendered = document
        when {
            failed -> Text(copy["chat.material.failed"])
            rendered == null -> if (showLoading) Text(copy["chat.material.rendering"])
            else -> {
                // Keyed on the document id, so a new rendering creates a fresh live view instead
                // of reusing the old one.
                key(rendered.id) {
                    // Math blocks expose their LaTeX and images their caption to accessibility
                    // services. Other blocks get no description.
                    val description = when (block) {
                        is ContentBlock.Math -> block.latex
                        is ContentBlock.Image -> block.caption
                        else -> null
                    }
                    val semanticsModifier = if (description == null) Modifier else Modifier.semantics { contentDescription = description }
                    AndroidView(
                        factory = {
                            renderer.liveView(rendered).apply {
                                settings.setSupportZoom(false)
                                setLayerType(View.LAYER_TYPE_NONE, null)
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(with(density) { rendered.totalHeightPx.toDp() }).then(semanticsModifier).testTag("direct-lesson-document").fullyViewed(rendered.id, onDisplayed = onDisplayed),
                    )
                }
            }
        }
    }
}
