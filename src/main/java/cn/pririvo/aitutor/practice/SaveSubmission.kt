/*
 * Turns typed answer text into one confirmed text submission record and appends it to the
 * workspace's record store. Before building it, the code scans the in-memory record list for the
 * newest earlier submission on the same target and links the new record to it as a correction.
 * Once the append returns, the input text is cleared and a saved notice is shown on the main
 * thread.
 */
package cn.pririvo.aitutor.practice

import androidx.compose.runtime.MutableState
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

suspend fun saveSubmission(
    workspaceId: String,
    target: RecordEnvelope?,
    graph: AppGraph,
    all: MutableState<List<RecordEnvelope>>,
    targetRef: RecordRef,
    body: String,
    copy: UiCopy,
    text: MutableState<String>,
    notice: MutableState<String?>,
) {
    // The newest earlier submission for the same target is recorded as corrected by this one.
    val previous = all.value
        .filter { it.ref.kind == "submission" && it.payload["targetRef"] == Json.encodeToJsonElement(targetRef) }
        .maxByOrNull { it.createdAt }
    // The same random id names the record and forms the batch key, so id "abc" gives
    // "text-submission-abc".
    val id = UUID.randomUUID().toString()
    // The task id comes from the target, and the creation time is the current offset time in
    // ISO-8601 text.
    val textSubmission = RecordEnvelope(
        RecordRef("submission", id, 1),
        workspaceId,
        target!!.taskId,
        OffsetDateTime.now().toString(),
        buildJsonObject {
            put("confirmed", true)
            put("inputMethod", "text")
            put("body", body)
            put("linkedTaskId", target.taskId)
            put("targetRef", Json.encodeToJsonElement(targetRef))
            if (previous != null) {
                put("correctionOf", Json.encodeToJsonElement(previous.ref))
            }
            // Each non-blank line becomes one step.
            put("steps", buildJsonArray {
                // Indexes count only the kept lines, so body "a\n\nb" yields steps line-1 "a" and
                // line-2 "b".
                body.lines().filter { it.isNotBlank() }.forEachIndexed { index, line ->
                    add(buildJsonObject {
                        put("id", "line-${index + 1}")
                        put("text", line)
                        put("uncertain", false)
                        put("page", 0)
                        put("region", JsonArray(emptyList()))
                    })
                }
            })
        },
    )
    graph.records.appendBatch(workspaceId, listOf(textSubmission), "text-submission-$id")
    // The UI states change only after the append returns, so an append that throws leaves the
    // typed text in place.
    withContext(Dispatchers.Main) {
        text.value = ""
        notice.value = copy.get("practice.submission.saved")
    }
}
