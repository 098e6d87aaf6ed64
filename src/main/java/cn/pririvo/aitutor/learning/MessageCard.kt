/*
 * Renders one chat record as a message bubble and reports when every content block in it has been
 * fully seen. recordBlocks turns the record payload into content blocks, and MessageCard lays them
 * out by role. Each block marks its index in a shared map, through the fullyViewed modifier for
 * plain text or through RichBlock's callback for other blocks. Once every index is marked, the
 * record ref goes to onDisplayed one frame later. fullyViewed keeps the element's clipped window
 * area after every layout and asks VisibleCoverage whether that area is complete.
 */
package cn.pririvo.aitutor.learning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.capture.PhotoPreview
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.materials.MarkdownBlocks
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.skill.api.ContentBlock
import cn.pririvo.aitutor.skill.flows.TeachingDraftCodec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** 有 blocks 时按 TeachingDraft（经 TeachingDraftCodec）解码出内容块；
 *  否则取 body（或 questionText）作正文，后接每个步骤的文本块。 */
fun recordBlocks(record: RecordEnvelope): List<ContentBlock> {
    // The raw blocks array is wrapped in a minimal LESSON draft with empty sections, ids and data.
    // This lets the draft codec do the block decoding, and only its blocks are returned.
    record.payload["blocks"]?.let { blocks ->
        val draft = TeachingDraftCodec.decode(
            buildJsonObject {
                put("mode", "LESSON")
                put("blocks", blocks)
                put("sections", JsonObject(emptyMap()))
                put("conceptIds", JsonArray(emptyList()))
                put("methodIds", JsonArray(emptyList()))
                put("data", JsonObject(emptyMap()))
                put("requestedCompletion", false)
            }.toString().encodeToByteArray(),
        )
        return draft.blocks
    }
    // The fallback path always returns at least one block, because a missing body and questionText
    // still yield Text(""). Each step must hold a "text" key, since getValue throws when it is
    // absent.
    val body = record.payload["body"]?.jsonPrimitive?.contentOrNull
        ?: record.payload["questionText"]?.jsonPrimitive?.contentOrNull
        ?: ""
    val textBlock = ContentBlock.Text(body)
    val stepBlocks = record.payload["steps"]?.jsonArray.orEmpty().map {
        ContentBlock.Text(it.jsonObject.getValue("text").jsonPrimitive.content)
    }
    return listOf(textBlock) + stepBlocks
}

@Composable
fun MessageCard(
    copy: UiCopy,
    graph: AppGraph,
    workspaceId: String,
    record: RecordEnvelope,
    onDisplayed: (RecordRef) -> Unit,
) {
    // Passing null for onConfigureModel means this overload never shows the configure button.
    MessageCard(copy, graph, workspaceId, record, onDisplayed, null)
}

@Composable
fun MessageCard(
    copy: UiCopy,
    graph: AppGraph,
    workspaceId: String,
    record: RecordEnvelope,
    onDisplayed: (RecordRef) -> Unit,
    /** 模型配置入口；null 时不显示配置按钮。 */
    onConfigureModel: (() -> Unit)?,
    /** false 时禁用该入口。 */
    configurationEnabled: Boolean = true,
) {
    // Blocks are decoded again only when the record changes, not on every recomposition.
    val blocks = remember(record) { recordBlocks(record) }
    val config = LocalConfiguration.current.let { it.screenWidthDp to it.screenHeightDp }
    val density = LocalDensity.current
    // 每个内容块各自报告完整可见；全部可见后才回调 onDisplayed。
    val shown = remember(record.ref, config, density) { mutableStateMapOf<Int, Boolean>() }
    // The effect always calls the newest callback without restarting when the caller passes a new
    // lambda.
    val latest = rememberUpdatedState(onDisplayed)
    // The isNotEmpty guard is needed because all() on an empty range is true. For example, with
    // three blocks and only indices 0 and 2 marked, the result stays false until index 1 reports.
    val allShown = blocks.isNotEmpty() && blocks.indices.all { shown[it] == true }
    // The effect is keyed on the boolean. If a reset turns it false and it later turns true again,
    // onDisplayed fires once more for the same ref.
    LaunchedEffect(allShown) {
        if (allShown) {
            // Waits one frame after the last block is marked before reporting the record as
            // displayed.
            withFrameNanos { }
            latest.value(record.ref)
        }
    }
    // 教师/助手的消息靠左，其余（含缺少 role 的）按学生侧靠右。
    val isStudent = when (record.payload["role"]?.jsonPrimitive?.contentOrNull) {
        "teacher", "assistant" -> false
        else -> true
    }
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val wide = maxWidth >= 840.dp
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (isStudent) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Surface(
                modifier = Modifier
                    // 学生侧宽 84%，教师侧占满整行。
                    .fillMaxWidth(if (isStudent) 0.84f else 1f)
                    .testTag(if (isStudent) "bubble-student" else "bubble-teacher")
                    // 为气泡提供角色描述。
                    .semantics {
                        contentDescription = copy.get(
                            if (isStudent) "chat.role.student" else "chat.title",
                        )
                    },
                shape = MaterialTheme.shapes.medium,
                color = if (isStudent) {
                    MaterialTheme.colorScheme.surfaceContainerHigh
                } else {
                    // 教师侧与背景同色，不显出气泡。
                    MaterialTheme.colorScheme.background
                },
            ) {
        Column(
            modifier = Modifier.padding(
                horizontal = if (isStudent) 16.dp else 4.dp,
                vertical = 12.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            blocks.forEachIndexed { index, block ->
                val slot = record.ref to index
                // The marking lambda is remembered per map and index, so after a reset the blocks
                // write into the new map.
                val mark = remember(shown, index) { { shown[index] = true } }
                // Pairing the ref with the index gives each block its own coverage state inside
                // fullyViewed.
                val fullyViewed = Modifier.fullyViewed(slot, onDisplayed = mark)
                // 纯文本块直接以可选中文本显示；其余交给 RichBlock 渲染。
                val plain = block is ContentBlock.Text &&
                    remember(block) { MarkdownBlocks.isPlainText(block.markdown) }
                if (plain) {
                    SelectionContainer {
                        Text(
                            text = (block as ContentBlock.Text).markdown,
                            modifier = fullyViewed,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                } else {
                    // Non-plain blocks count as shown only once RichBlock invokes this trailing
                    // lambda.
                    RichBlock(copy, graph, workspaceId, block) { shown[index] = true }
                }
            }
            // 需要配置模型时在消息内给出配置入口；禁用时仍显示，仅不可点。
            if (record.payload["hostAction"] == JsonPrimitive("configure-model")) {
                // When the callback is null, no button appears even if the record asks for
                // configuration.
                onConfigureModel?.let { open ->
                    TextButton(
                        onClick = open,
                        modifier = Modifier.testTag("model-required-configure"),
                        enabled = configurationEnabled,
                    ) {
                        Text(copy.get("model.picker.configure"))
                    }
                }
            }
            // 回显原始照片：每页一个页码标签加预览；确认状态依据 sourceRefs 指向的记录判定。
            record.payload["pages"]?.let { pagesJson ->
                val pages = Json.decodeFromJsonElement<List<PhotoPage>>(pagesJson)
                // Source records are read once per record and workspace instead of on every
                // recomposition. A malformed sourceRefs list becomes empty, and any ref whose read
                // throws is dropped.
                val sourceRecords = remember(record, workspaceId) {
                    val refs = record.payload["sourceRefs"]?.let {
                        runCatching { Json.decodeFromJsonElement<List<RecordRef>>(it) }.getOrNull()
                    }.orEmpty()
                    refs.mapNotNull { runCatching { graph.records.read(workspaceId, it) }.getOrNull() }
                }
                // Each label gets the page's order, the total page count and a confirmed flag, for
                // example page 2 of 3.
                pages.forEach { page ->
                    Text(photoBlockLabel(copy, page.order, pages.size,
                        photoPageIsConfirmed(record, page, sourceRecords)))
                    PhotoPreview(graph.photos, copy, workspaceId, page.original,
                        Modifier.fillMaxWidth())
                }
            }
        }
            }
        }
    }
}

/**
 * 每次布局后记录该元素在窗口中的可见区域；ready 时等一帧交给 [VisibleCoverage] 判定，
 * 判定为完整可见则调用 onDisplayed。标识、窗口尺寸或密度变化时重新开始判定。
 */
@Composable
internal fun Modifier.fullyViewed(
    identity: Any,
    ready: Boolean = true,
    onDisplayed: () -> Unit,
): Modifier {
    // Holds the screen width and height so that coverage restarts after rotation or resizing.
    val config = LocalConfiguration.current.let { it.screenWidthDp to it.screenHeightDp }
    val density = LocalDensity.current
    // Coverage and the latest slice are reset together whenever the identity, screen size or
    // density changes.
    val coverage = remember(identity, config, density) { VisibleCoverage() }
    val slice = remember(identity, config, density) { mutableStateOf<VisibleSlice?>(null) }
    val latest = rememberUpdatedState(onDisplayed)
    // Reading the slice here recomposes on each new layout. Using it as an effect key restarts the
    // effect and cancels a pending frame wait.
    val snapshot = slice.value
    LaunchedEffect(snapshot, ready, coverage) {
        val current = slice.value
        // Nothing is judged until the caller signals ready and at least one layout has been
        // recorded.
        if (!ready || current == null) return@LaunchedEffect
        // Waiting a frame lets layout settle, so the slice read above is the one used for the
        // judgement.
        withFrameNanos { }
        // onDisplayed is called only when observe returns true for this slice.
        if (coverage.observe(
                current.width,
                current.height,
                current.left,
                current.right,
                current.top,
                current.bottom,
            )
        ) latest.value()
    }
    // The visible rectangle is stored relative to the element's own origin. For example, an
    // element at window y=100 with height 200, clipped at y=250, gives top 0 and bottom 150
    // against a height of 200, so 50 px are hidden.
    return onGloballyPositioned { coordinates ->
        val window = coordinates.boundsInWindow()
        val origin = coordinates.positionInWindow()
        slice.value = VisibleSlice(
            width = coordinates.size.width,
            height = coordinates.size.height,
            left = window.left - origin.x,
            right = window.right - origin.x,
            top = window.top - origin.y,
            bottom = window.bottom - origin.y,
        )
    }
}
