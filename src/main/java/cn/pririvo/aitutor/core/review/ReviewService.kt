package cn.pririvo.aitutor.core.review

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.skill.api.SkillRef
import java.time.OffsetDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal fun JsonElement?.jsonText(): String? =
    (this as? JsonPrimitive)?.contentOrNull

internal fun examMasteryEvidence(record: RecordEnvelope, scope: ReviewScope): MasteryEvidence? {
    val outcome = record.payload["outcome"]?.jsonPrimitive?.contentOrNull ?: return null
    val knowledgeId = record.payload["knowledgeId"]?.jsonPrimitive?.contentOrNull ?: return null
    val questionId = record.payload["questionId"]?.jsonPrimitive?.contentOrNull ?: return null
    val submittedAt = record.payload["submittedAt"]?.jsonPrimitive?.contentOrNull ?: record.createdAt
    // An unparseable timestamp drops the record instead of throwing.
    val at = runCatching { OffsetDateTime.parse(submittedAt) }.getOrNull() ?: return null
    // A malformed examRef is ignored, leaving sourceVersion null.
    val examRef = record.payload["examRef"]?.let {
        runCatching { Json.decodeFromJsonElement<RecordRef>(it) }.getOrNull()
    }
    // Prefers the exam ID, then the task ID, then the record ID, e.g. sourceId "exam:e1:q3".
    val sourceTaskId = examRef?.id ?: record.taskId ?: record.ref.id
    // Any outcome other than "ERROR" counts as correct. Only errors tag the knowledge ID as a
    // concept.
    return MasteryEvidence(
        questionId = "exam:$sourceTaskId:$questionId",
        attemptId = examRef?.let { "${it.id}:${it.revision}" },
        date = at,
        correct = outcome != "ERROR",
        hintsUsed = 0,
        answerExposed = outcome == "SUPPORT_UNKNOWN",
        conceptErrors = if (outcome == "ERROR") setOf(knowledgeId) else emptySet(),
        evidenceRef = record.ref,
        supportUnknown = false,
        timezone = scope.timezone,
        isNewQuestion = true,
    )
}

fun skillJson(skill: SkillRef): JsonObject = buildJsonObject {
    put("id", skill.id)
    put("version", skill.version)
    put("sha256", skill.sha256)
}
