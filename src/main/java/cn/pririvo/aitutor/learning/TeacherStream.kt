/*
 * Turns a model's streaming reply into a chat bubble aligned to the teacher's side. The function
 * teacherBubble chooses between a thinking placeholder and text built from the Markdown blocks
 * that a stateful MarkdownStreamBuffer reports as closed. The composable TeacherStreamBubble
 * remembers one buffer per streaming phase and workspace and feeds it the stream. It then renders
 * either a spinner with a hint or each closed block through RichBlock. TeacherBubble is the sealed
 * result type that both use.
 */
package cn.pririvo.aitutor.learning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.materials.MarkdownStreamBuffer
import cn.pririvo.aitutor.core.models.ModelStream
import cn.pririvo.aitutor.skill.api.ContentBlock

/**
 * 把当前流状态映射为气泡：
 *  - null：无进行轮次 → 不渲染；
 *  - [ModelStream.Thinking]：占位转圈；
 *  - [ModelStream.Streaming]：经 [buffer] 切为已闭合块；尚无闭合块也显示占位（避免空白）。
 *
 * 注意：[buffer] 是有状态的，应逐次复用同一实例。
 */
fun teacherBubble(
    stream: ModelStream?,
    buffer: MarkdownStreamBuffer = MarkdownStreamBuffer(),
): TeacherBubble? =
    when (stream) {
        // When no turn is in progress there is no bubble, so callers can skip rendering entirely.
        null -> {
            null
        }

        ModelStream.Thinking -> {
            TeacherBubble.Thinking
        }

        is ModelStream.Streaming -> {
            // The buffer accumulates across calls, so it is handed the full stream text each time
            // and returns only the blocks it treats as closed.
            val closed = buffer.update(stream.text)
            // An empty closed list falls back to the placeholder instead of showing an empty
            // bubble. The closed blocks ["a", "b"] become Text("a\n\nb"), with one blank line
            // between blocks.
            if (closed.isEmpty()) TeacherBubble.Thinking else TeacherBubble.Text(closed.joinToString("\n\n"))
        }
    }

/** 气泡 Surface 的 testTag。 */
const val TEACHER_STREAM_TAG = "teacher-stream"

/**
 * 老师流式气泡：模型尚未结束时先呈现正在生成的内容，左对齐老师侧。
 *
 * 流式文本经 [MarkdownStreamBuffer] 切成已闭合块，逐块以 [ContentBlock.Text] 交给 [RichBlock] 渲染；
 * 尚无闭合块时显示思考占位。
 *
 * @param stream 当前流状态；`null` 时不渲染。
 */
@Composable
fun TeacherStreamBubble(
    copy: UiCopy,
    graph: AppGraph,
    workspace: String,
    stream: ModelStream?,
    modifier: Modifier = Modifier,
) {
    if (stream == null) return
    // This is true for Streaming and false for Thinking, so the move from Thinking to Streaming
    // keys a fresh buffer below.
    val isStreamingText = stream != ModelStream.Thinking
    // 思考/流式切换或工作区变化时换新缓冲，状态随之重置。
    val buffer = remember(isStreamingText, workspace) { MarkdownStreamBuffer() }
    // This call also advances the remembered buffer before closedBlocks reads it again.
    val bubble = teacherBubble(stream, buffer) ?: return
    // 已闭合块列表，逐块渲染。
    val closedBlocks = if (stream is ModelStream.Streaming) buffer.update(stream.text) else emptyList<String>()

    // Content starts at the leading edge, which keeps the bubble on the teacher's side.
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Surface(
            modifier = Modifier.fillMaxWidth().testTag(TEACHER_STREAM_TAG),
            shape = MaterialTheme.shapes.medium,
            // 扁平表面：直接用 background 色。
            color = MaterialTheme.colorScheme.background,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // 仅 Text 气泡显示标题；思考占位自带提示文案。
                if (bubble is TeacherBubble.Text) {
                    Text(text = copy.get("chat.title"), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The Text branch draws closedBlocks one by one instead of the joined bubble.text.
                when (bubble) {
                    is TeacherBubble.Thinking ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                            Text(text = copy.get("chat.teacher.thinking"), color = MaterialTheme.colorScheme.onSurface)
                        }
                    is TeacherBubble.Text ->
                        closedBlocks.forEachIndexed { index, blockText ->
                            // 按序号与文本分组，闭合块在重组间保持稳定。
                            key(index, blockText) {
                                // Each closed block is wrapped as a ContentBlock.Text before it is
                                // passed to RichBlock.
                                RichBlock(copy, graph, workspace, ContentBlock.Text(blockText)) {}
                            }
                        }
                }
            }
        }
    }
}

/** What the teacher's bubble shows while a reply streams. */
sealed interface TeacherBubble {
    /**
     * This is shown while the model has not yet produced any closed block.
     */
    data object Thinking : TeacherBubble
    /**
     * This holds the closed blocks joined by blank lines.
     */
    data class Text(val text: String) : TeacherBubble
}
