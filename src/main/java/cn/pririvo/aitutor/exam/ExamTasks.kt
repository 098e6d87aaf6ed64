package cn.pririvo.aitutor.exam

import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository

import java.time.OffsetDateTime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

/** Title of the final exam, as stored in exam messages. */
const val EXAM_TITLE = "期末测试"

/**
 * The task ids of records in [history] that belong to an exam: exam records and
 * messages titled [EXAM_TITLE].
 */
fun examTaskIds(history: List<RecordEnvelope>): Set<String> =
    history.filter {
        // Exam records count by kind alone; messages only when their title matches exactly.
        it.ref.kind == "exam" ||
            (it.ref.kind == "message" && (it.payload["title"] as? JsonPrimitive)?.contentOrNull == EXAM_TITLE)
    }.mapNotNull { it.taskId }.toSet()

/** The teacher line announcing an exam on [subjectName]. */
fun examEntryBody(copy: UiCopy, subjectName: String): String =
    copy.format("exam.entry.body", "name" to subjectName)

/**
 * Writes [examEntryBody] into the dialogue for the exam [examId].
 *
 * The ref is deterministic, so running it again for the same [examId] writes nothing new.
 *
 * Returns the entry's ref either way.
 */
fun writeExamEntry(
    records: StudyRepository,
    workspaceId: String,
    examId: String,
    subjectName: String,
    questionCount: Int,
    copy: UiCopy,
): RecordRef {
    val ref = RecordRef("message", "exam-entry-$examId", 1)
    // Checking first keeps a rerun from appending a second entry with the same ref.
    if (records.records(workspaceId).any { it.ref == ref }) return ref

    val payload = buildJsonObject {
        put("role", "teacher")
        put("displayed", true)
        put("body", examEntryBody(copy, subjectName))
        put("questionCount", questionCount)
        // The entry always points at version 1 of the exam record.
        put("examRef", Json.encodeToJsonElement(RecordRef("exam", examId, 1)))
    }
    val now = OffsetDateTime.now().toString()
    // The exam id doubles as task id, but the payload has no "title", so examTaskIds does not pick
    // this message up by title.
    records.appendBatch(
        workspaceId,
        listOf(RecordEnvelope(ref, workspaceId, examId, now, payload)),
        "exam-entry-$examId",
    )
    return ref
}
