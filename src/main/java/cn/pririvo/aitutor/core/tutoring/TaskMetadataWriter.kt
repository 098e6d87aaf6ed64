/*
 * Saves a task's metadata as append-only revisions in the study repository. save takes a
 * per-workspace lock from saveLocks so the read, compare and append in saveLocked cannot
 * interleave with another save for the same workspace. saveLocked reads the latest metadata, picks
 * the subject, builds the payload and appends a new revision only when the payload changed.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.skill.api.Stage
import java.time.OffsetDateTime
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Task metadata writer. Normal saves MERGE: an existing USER subject
 * override survives; a saved USER rename forces `subjectSource=USER`; later auto-saves
 * carry it forward. Only an explicit subject-picker choice ([manual]) replaces the
 * override. No-op-aware: identical payloads never append.
 */
object TaskMetadataWriter {
    fun save(
        records: StudyRepository,
        workspaceId: String,
        taskId: String,
        subjectId: String?,
        title: String,
        stage: Stage,
        grade: Int,
        manual: Boolean = false,
    ): RecordRef = saveLocks.computeIfAbsent(workspaceId) { ReentrantLock() }.withLock {
        saveLocked(records, workspaceId, taskId, subjectId, title, stage, grade, manual)
    }

    private fun saveLocked(
        records: StudyRepository,
        workspaceId: String,
        taskId: String,
        subjectId: String?,
        title: String,
        stage: Stage,
        grade: Int,
        manual: Boolean,
    ): RecordRef {
        // A null result means no revision exists yet, so the next revision becomes 1.
        val existing = currentMetadata(taskId, records.records(workspaceId))
        val userOwnsSubject = existing?.payload?.get("subjectSource") == JsonPrimitive("USER")
        // Example: the stored record has subjectSource USER and subjectId math. An auto-save
        // passing physics keeps math, while manual=true writes physics.
        val effectiveSubjectId =
            if (userOwnsSubject && !manual) existing?.payload?.text("subjectId") else subjectId
        val payload = buildJsonObject {
            put("subjectId", effectiveSubjectId)
            if (manual || userOwnsSubject) put("subjectSource", "USER")
            put("title", title)
            put("stage", stage.name)
            put("grade", grade)
        }
        // Whole JSON objects are compared, and createdAt sits outside the payload, so repeating a
        // save returns the existing ref instead of appending.
        if (existing != null && existing.payload == payload) return existing.ref
        val nextRevision = (existing?.ref?.revision ?: 0) + 1
        val record =
            RecordEnvelope(
                ref = RecordRef("task-metadata", taskId, nextRevision),
                workspaceId = workspaceId,
                taskId = taskId,
                createdAt = OffsetDateTime.now().toString(),
                payload = payload,
            )
        // The key combines taskId and revision, so a retried append of the same revision reuses
        // it. single() expects exactly one ref back for the one record.
        return records
            .appendBatch(workspaceId, listOf(record), idempotencyKey = "task-metadata-$taskId-$nextRevision")
            .refs
            .single()
    }
}
