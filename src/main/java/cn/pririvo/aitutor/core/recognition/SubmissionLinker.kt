/*
 * Links a submission record to a question record in a workspace and decides whether the linked
 * submission can be graded. Candidate questions come from the repository's records filtered by
 * isQuestion. link picks exactly one candidate, writes a new revision of the submission with link
 * fields added, and returns that revision's ref. Both canGrade overloads turn any exception into
 * false; the two-argument one reads the stored targetRef and delegates.
 */
package cn.pririvo.aitutor.core.recognition

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import java.time.OffsetDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SubmissionLinker(private val repository: StudyRepository) {
    /**
     * A practice item counts if its stem array is non-empty; a question record counts only if it
     * is confirmed, not marked missingQuestion, and has non-blank questionText. Since && binds
     * tighter than ||, those three question checks group together.
     */
    private fun isQuestion(record: RecordEnvelope): Boolean =
        record.ref.kind == "practice-item" && record.payload["stem"]?.jsonArray?.isNotEmpty() == true ||
            record.ref.kind == "question" && record.payload["confirmed"] == JsonPrimitive(true) &&
            record.payload["missingQuestion"] == JsonPrimitive(false) &&
            record.payload["questionText"]?.jsonPrimitive?.contentOrNull?.isNotBlank() == true

    fun hasQuestion(workspaceId: String, taskId: String) =
        availableTargets(workspaceId).any { it.taskId == taskId }

    /**
     * Records without a taskId are dropped here, so hasQuestion and link can never select them.
     */
    fun availableTargets(workspaceId: String): List<RecordEnvelope> =
        repository.records(workspaceId)
            .filter { it.taskId != null && isQuestion(it) }
            .toList()

    fun link(workspaceId: String, submissionRef: RecordRef, taskId: String, targetRef: RecordRef? = null): RecordRef {
        val matchingTargets = availableTargets(workspaceId).filter { it.taskId == taskId }
        // With a targetRef it must match exactly one candidate for the task; without one, the task
        // itself must have exactly one candidate, so two questions sharing a taskId need an
        // explicit ref.
        val target = (
            if (targetRef != null) {
                matchingTargets.singleOrNull { it.ref == targetRef }
            } else {
                matchingTargets.singleOrNull()
            }
            ) ?: throw IllegalArgumentException("请明确关联当前档案中的一道完整原题")
        val current = repository.read(workspaceId, submissionRef)
        require(current.ref.kind == "submission")
        // Only the revision changes, e.g. revision 3 becomes 4 under the same id.
        val revised = current.ref.copy(revision = current.ref.revision + 1)
        // Map plus overwrites existing keys, so relinking replaces earlier link fields, while
        // linkedFromRef keeps the revision being replaced.
        val payload = current.payload + mapOf(
            "linkedFromRef" to Json.encodeToJsonElement(current.ref),
            "linkedTaskId" to JsonPrimitive(taskId),
            "targetRef" to Json.encodeToJsonElement(target.ref),
            "ref" to Json.encodeToJsonElement(revised),
        )
        val revisedPayload = JsonObject(payload)
        // The key is built from submission id, revision and taskId, so repeating the same link on
        // the same revision yields the same key.
        repository.appendGenerated(workspaceId, "link-${submissionRef.id}-${submissionRef.revision}-$taskId", revisedPayload) {
            listOf(
                current.copy(
                    ref = revised,
                    taskId = taskId,
                    createdAt = OffsetDateTime.now().toString(),
                    payload = revisedPayload,
                ),
            )
        }
        return revised
    }

    fun canGrade(workspaceId: String, submissionRef: RecordRef, targetRef: RecordRef): Boolean = runCatching {
        val records = repository.records(workspaceId).toList()
        // single throws on a missing or duplicated ref, which runCatching turns into false; a step
        // lacking an uncertain field also ends in false.
        val submission = records.single { it.ref == submissionRef }
        val target = records.single { it.ref == targetRef }
        if (submission.ref.kind != "submission") return@runCatching false
        val payload = submission.payload
        payload["confirmed"] == JsonPrimitive(true) &&
            payload["steps"]!!.jsonArray.isNotEmpty() &&
            payload["steps"]!!.jsonArray.none { it.jsonObject["uncertain"]!!.jsonPrimitive.boolean } &&
            payload["targetRef"] == Json.encodeToJsonElement(targetRef) &&
            payload["linkedTaskId"] == JsonPrimitive(target.taskId) &&
            isQuestion(target)
    }.getOrDefault(false)

    fun canGrade(workspaceId: String, submissionRef: RecordRef): Boolean = runCatching {
        val submission = repository.read(workspaceId, submissionRef)
        // getValue throws when no targetRef was ever stored, so an unlinked submission gives
        // false.
        canGrade(workspaceId, submissionRef, Json.decodeFromJsonElement<RecordRef>(submission.payload.getValue("targetRef")))
    }.getOrDefault(false)
}
