package cn.pririvo.aitutor.learning

import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.exports.ExportMode
import cn.pririvo.aitutor.core.library.CorrectionState
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.isAvailableMessage
import cn.pririvo.aitutor.core.tutoring.TaskStatus
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

fun exportTitle(copy: UiCopy, records: List<RecordEnvelope>, mode: ExportMode, record: RecordEnvelope): String {
    // The prefix is empty unless this record was affected by a correction.
    val corrected = if (record.ref in CorrectionState.affected(records)) copy.get("chat.export.historical") else ""
    val scope = when (mode) {
        ExportMode.COMPLETE -> "chat.export.complete"
        ExportMode.PROGRESS -> "chat.export.progress"
        else -> "chat.export.section"
    }
    return corrected + copy.get(scope)
}

fun subjectCandidates(knowledgeIds: List<String>): List<String> =
    knowledgeIds.mapNotNull { it.split('.').getOrNull(1)?.takeIf(String::isNotBlank) }.distinct()

fun knowledgeIds(messages: List<RecordEnvelope>, practices: List<RecordEnvelope>, evidence: List<RecordEnvelope>): List<String> =
    buildList {
        messages.filter { it.payload["role"] == JsonPrimitive("teacher") }.forEach { addAll(it.payload.strings("conceptIds")) }
        practices.forEach { addAll(it.payload.strings("knowledgeIds")) }
        evidence.forEach { record -> (record.payload["knowledgeId"] as? JsonPrimitive)?.contentOrNull?.let(::add) }
    }.distinct()

fun questionStem(records: List<RecordEnvelope>): String = records
    .filter { it.ref.kind in setOf("message", "question") && it.payload["role"] != JsonPrimitive("teacher") }
    .sortedBy { it.createdAt }
    .firstNotNullOfOrNull { record ->
        (record.payload["body"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: (record.payload["questionText"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
    }
    .orEmpty()

fun modelTitle(records: List<RecordEnvelope>): String = records
    .filter { it.ref.kind == "verified-draft" }
    .sortedByDescending { it.createdAt }
    .firstNotNullOfOrNull { record ->
        (((record.payload["draft"] as? JsonObject)?.get("data") as? JsonObject)
            ?.get("title") as? JsonPrimitive)
            ?.contentOrNull
            ?.takeIf { it.isNotBlank() }
    }
    .orEmpty()

private fun JsonObject.strings(key: String): List<String> {
    // A missing or non-array key gives an empty list. Non-primitive and JSON null elements are
    // skipped.
    val array = this[key] as? JsonArray ?: return emptyList()
    return array.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
}

fun modelPromptState(copy: UiCopy, state: LearningUiState, solverReady: Boolean): LearningUiState = if (solverReady) {
    // Only hides the prompt and leaves the other prompt fields unchanged.
    state.copy(
        modelPromptVisible = false,
    )
} else {
    state.copy(
        modelPromptMessage = state.progress,
        modelPromptReason = null,
        modelRetryPromptVisible = false,
        modelPromptVisible = true,
        modelRetrying = false,
    )
}

fun canRetry(wait: String?, status: TaskStatus?): Boolean =
    wait == "model" && status in setOf(
        TaskStatus.RESULT_UNKNOWN,
        TaskStatus.REVISE,
        TaskStatus.NEEDS_CLARIFICATION,
        TaskStatus.PAUSED,
    )

fun modelUnavailable(status: String?, localIssueCode: String?): Boolean =
    status == "RESULT_UNKNOWN" &&
        localIssueCode in setOf("MODEL_TRANSPORT", "MODEL_REPLY_INVALID", "MODEL_REQUEST_NOT_SENT", "MODEL_REQUEST_IN_FLIGHT")

fun configurationCheckWarranted(status: String?, modelFailureCode: String?): Boolean =
    status == "RESULT_UNKNOWN" &&
        modelFailureCode in setOf("AUTHENTICATION", "SECRET_UNAVAILABLE", "INVALID_CONFIG", "REQUEST_REJECTED", "REDIRECT_REJECTED")

fun taskStream(all: List<RecordEnvelope>, taskId: String?) =
    all.filter { it.taskId in practiceChain(all, taskId) }
        .filter {
            when (it.ref.kind) {
                "question", "submission" -> it.payload["confirmed"] == JsonPrimitive(true)
                "message" -> it.isAvailableMessage()
                else -> false
            }
        }
        .sortedBy { it.createdAt }

fun taskEvidence(all: List<RecordEnvelope>, taskId: String?) =
    all.filter { it.ref.kind == "knowledge-evidence" && it.taskId in practiceChain(all, taskId) }

// Follows parent tasks upward while the current task was continued by a student message, capped at 16 tasks.
private fun practiceChain(all: List<RecordEnvelope>, taskId: String?): Set<String> {
    val parent = all.filter { it.ref.kind == "task" }
        .associate { it.ref.id to it.payload["parentTaskId"]?.jsonPrimitive?.contentOrNull }
    val continued = all.filter {
        it.ref.kind == "message" &&
            it.payload["role"] == JsonPrimitive("student") &&
            "continuationRefs" in it.payload &&
            "correctedFrom" !in it.payload
    }.mapNotNull { it.taskId }.toSet()
    val selected = linkedSetOf<String>()
    var cursor = taskId
    // The task is added before the continuation check, so the walk also keeps the first task not
    // continued by a student. A repeated id makes add return false, which stops cycles.
    while (cursor != null && selected.size < 16 && selected.add(cursor) && cursor in continued) {
        cursor = parent[cursor]
    }
    return selected
}
