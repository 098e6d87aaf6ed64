package cn.pririvo.aitutor.core.recognition

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One question of a multi-question recognition ("questions" form), serialized by property name.
 * RecognitionService.decodeQuestions checks the raw JSON before decoding it.
 */
@Serializable
data class RecognizedQuestion(
    val id: String,
    val text: String,
    val completeness: QuestionCompleteness,
    val reason: String? = null,
    val options: List<String> = emptyList(),
    val conditions: JsonObject,
    val regions: List<RecognizedSpan>,
    val uncertainSpans: List<RecognizedSpan> = emptyList(),
)
