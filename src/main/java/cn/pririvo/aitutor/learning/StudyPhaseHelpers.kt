/*
 * Maps study phases to their step numbers and localized labels, and decides which kind of export
 * the shown records allow.
 */
@file:JvmName("StudyPhaseKt")

package cn.pririvo.aitutor.learning

import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.isAvailableMessage
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Steps are 1-based and follow declaration order, so reordering the enum renumbers every phase.
 */
val StudyPhase.step: Int get() = ordinal + 1

fun phaseWordKey(phase: StudyPhase): String = when (phase) {
    StudyPhase.GUIDE -> "chat.phase.guide"
    StudyPhase.SOLUTION -> "chat.phase.solution"
    StudyPhase.KNOWLEDGE -> "chat.phase.knowledge"
    StudyPhase.PRACTICE -> "chat.phase.practice"
}

/**
 * For example, SOLUTION formats with step "2" and the word from "chat.phase.solution".
 */
fun phaseChipLabel(copy: UiCopy, phase: StudyPhase): String = copy.format(
    "chat.phase.format",
    "step" to phase.step.toString(),
    "name" to copy.get(phaseWordKey(phase))
)

/**
 * Complete requires both a full teacher explanation and at least one practice item. Anything less,
 * including an empty list, gives Progress.
 */
fun exportChoice(shown: List<RecordEnvelope>): ExportChoice =
    if (shown.any(::isFullExplanation) && shown.any { it.ref.kind == "practice-item" }) {
        ExportChoice.Complete
    } else {
        ExportChoice.Progress
    }

/**
 * All of these must hold: a teacher message that is available, in LESSON or SOLUTION mode,
 * verified, and with its materials ready.
 */
private fun isFullExplanation(record: RecordEnvelope): Boolean =
    record.ref.kind == "message" &&
        record.payload["role"] == JsonPrimitive("teacher") &&
        record.isAvailableMessage() &&
        record.payload["mode"]?.jsonPrimitive?.content in setOf("LESSON", "SOLUTION") &&
        record.payload["verified"] == JsonPrimitive(true) &&
        record.payload["materialsReady"] == JsonPrimitive(true)
