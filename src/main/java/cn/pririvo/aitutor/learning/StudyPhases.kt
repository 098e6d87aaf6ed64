/*
 * Picks a study phase from a list of records by the most advanced evidence it finds: practice
 * items, then knowledge evidence, then a verified teacher solution, and otherwise guide.
 */
package cn.pririvo.aitutor.learning

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.isAvailableMessage
import kotlinx.serialization.json.JsonPrimitive

object StudyPhases {
    fun of(messages: List<RecordEnvelope>): StudyPhase = when {
        // Checks run in order, so practice wins even alongside other kinds, and an empty list
        // yields GUIDE.
        messages.any { it.ref.kind == "practice-item" } -> StudyPhase.PRACTICE
        messages.any { it.ref.kind == "knowledge-evidence" } -> StudyPhase.KNOWLEDGE
        messages.any(::isVerifiedSolution) -> StudyPhase.SOLUTION
        else -> StudyPhase.GUIDE
    }

    private fun isVerifiedSolution(record: RecordEnvelope): Boolean =
        record.ref.kind == "message" &&
            record.payload["role"] == JsonPrimitive("teacher") &&
            record.payload["mode"] == JsonPrimitive("SOLUTION") &&
            record.payload["verified"] == JsonPrimitive(true) &&
            record.isAvailableMessage()
}
