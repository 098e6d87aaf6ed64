/*
 * Gathers the references to pass as sourceRefs when generating practice from a verified record.
 * The verified record comes first, followed by matching messages from the same workspace listing.
 */
@file:JvmName("PracticeServiceKt")

package cn.pririvo.aitutor.core.practice

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.core.records.isAvailableMessage

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

fun practiceSources(
    records: StudyRepository,
    workspaceId: String,
    verified: RecordEnvelope,
): List<RecordRef> {
    // The filter compares the stored verifiedDraftRef with the JSON encoding of the verified ref,
    // so it matches only when that value equals this encoding exactly.
    val all = records.records(workspaceId).toList()
    // The verified record plus every available message in its task that points back to it.
    return listOf(verified.ref) + all.filter {
        it.ref.kind == "message" && it.taskId == verified.taskId &&
                it.isAvailableMessage() &&
                it.payload["verifiedDraftRef"] ==
                Json.encodeToJsonElement(verified.ref)
    }.map(RecordEnvelope::ref)
}
