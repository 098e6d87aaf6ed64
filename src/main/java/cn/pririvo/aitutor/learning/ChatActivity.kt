/*
 * Builds and shows a short, collapsible timeline of what happened during the current tutoring
 * turn. chatActivities reduces the record stream to display entries: it finds the newest task,
 * keeps records from that task's turn onward, maps known record kinds to copy keys and keeps at
 * most twelve. ChatActivityTimeline renders the activities held in LearningUiState. It opens when
 * a turn starts and collapses when it ends.
 */
package cn.pririvo.aitutor.learning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.records.RecordEnvelope
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * One timeline line. id comes from the source record, and count, when set, fills the "n"
 * placeholder of the copyKey text.
 */
data class ChatActivity(
    val id: String,
    val copyKey: String,
    val count: Int? = null,
)

fun chatActivities(records: List<RecordEnvelope>): List<ChatActivity> {
    /**
     * The latest task is chosen by highest revision, not by createdAt. With no task records,
     * requestId is null and no turn start can match.
     */
    val latestTask = records.filter { it.ref.kind == "task" }.maxByOrNull { it.ref.revision }
    val requestId = latestTask?.payload?.get("requestId")?.jsonPrimitive?.contentOrNull
    // Only records from the start of the latest task's turn onward are shown.
    val turnStartedAt = records.lastOrNull {
        it.ref.kind == "turn-input" && it.ref.id == requestId
    }?.createdAt
    /**
     * With no matching turn-input, turnStartedAt is null and every record passes. Failed tool
     * results and unknown kinds are dropped, while any non-VERIFIED verification still shows as a
     * review entry.
     */
    return records
        .filter { turnStartedAt == null || it.createdAt >= turnStartedAt }
        .sortedBy { it.createdAt }
        .mapNotNull { record ->
            val key = when (record.ref.kind) {
                "turn-input" -> "chat.activity.input"
                "tool-result" -> if (record.payload["status"] == JsonPrimitive("ok")) "chat.activity.tool" else null
                "verification" -> if (record.payload["status"] == JsonPrimitive("VERIFIED")) "chat.activity.verified" else "chat.activity.review"
                "practice-batch" -> "chat.activity.practice"
                "completion" -> "chat.activity.done"
                "delivery-ack" -> "chat.activity.saved"
                else -> null
            } ?: return@mapNotNull null
            // Only practice batches carry a count, the size of their items array. A batch without
            // items gets null and falls back to the plain text.
            val count = if (record.ref.kind == "practice-batch") record.payload["items"]?.jsonArray?.size else null
            // Repeats of the same id and key keep the first. takeLast then keeps the newest
            // twelve, so 15 entries leave entries 4 to 15.
            ChatActivity(record.ref.id, key, count)
        }
        .distinctBy { it.id to it.copyKey }
        .takeLast(12)
}

@Composable
fun ChatActivityTimeline(copy: UiCopy, state: LearningUiState) {
    // A running turn shows the header even with no activities yet.
    if (state.activities.isEmpty() && !state.turnActive) return

    // Keyed on taskId, so switching tasks resets the open state to whether a turn is active. The
    // effect below then overrides any manual toggle whenever turnActive changes.
    var expanded by rememberSaveable(state.taskId) { mutableStateOf(state.turnActive) }
    LaunchedEffect(state.turnActive) { expanded = state.turnActive }
    Column(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
        TextButton(onClick = { expanded = !expanded }, modifier = Modifier.testTag("chat-activity-toggle")) {
            Text(
                text = if (expanded) "⌄" else "›",
                modifier = Modifier.padding(end = 8.dp),
            )
            Text(
                text = copy.get("chat.activity.title"),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (expanded) {
            Column(
                modifier = Modifier
                    .padding(start = 20.dp, bottom = 8.dp)
                    .testTag("chat-activity-details"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                state.activities.forEach { activity ->
                    val text = if (activity.count != null) {
                        // Counted entries go through format so the number fills placeholder n.
                        copy.format(activity.copyKey, "n" to activity.count.toString())
                    } else {
                        copy.get(activity.copyKey)
                    }
                    Text(
                        text = text,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
