/*
 * Logs that a student asked to see an answer, then shows it: the target's answer record is read
 * and checked against the target, an exposure record is appended, and only after that write is the
 * answer state updated.
 */
package cn.pririvo.aitutor.practice

import androidx.compose.runtime.MutableState
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun exposeAnswer(
    target: RecordEnvelope?,
    graph: AppGraph,
    workspaceId: String,
    targetRef: RecordRef,
    answer: MutableState<RecordEnvelope?>,
) {
    // Throws if target is null or its payload has no answerRef.
    val answerRef = Json.decodeFromJsonElement(RecordRef.serializer(), target!!.payload.getValue("answerRef"))
    val answerRecord = graph.records.read(workspaceId, answerRef)
    // A mismatch between the answer's itemRef and the target throws before anything is written;
    // the check compares encoded JSON.
    require(
        answerRecord.payload["itemRef"] == Json.encodeToJsonElement(RecordRef.serializer(), targetRef),
    )
    // One random nonce keys both the new version-1 record and the batch label, so each request
    // gets its own exposure record.
    val nonce = UUID.randomUUID().toString()
    graph.records.appendBatch(
        workspaceId,
        listOf(
            RecordEnvelope(
                RecordRef("answer-exposure", nonce, 1),
                workspaceId,
                target.taskId,
                OffsetDateTime.now().toString(),
                buildJsonObject {
                    put("targetRef", Json.encodeToJsonElement(RecordRef.serializer(), targetRef))
                    put("answerRef", Json.encodeToJsonElement(RecordRef.serializer(), answerRef))
                    put("reason", "student_requested_answer")
                },
            ),
        ),
        "exposure-$nonce",
    )
    // Update Compose state on the main dispatcher once the write has completed.
    withContext(Dispatchers.Main) {
        updateAnswer(answerRecord, answer)
    }
}
