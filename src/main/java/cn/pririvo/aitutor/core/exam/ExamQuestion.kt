/*
 * A single exam question whose options, answer and rubric default to empty. validate requires four
 * options for choice questions.
 */
package cn.pririvo.aitutor.core.exam

import kotlinx.serialization.json.JsonObject

data class ExamQuestion(
    val id: String,
    val type: QuestionType,
    val stem: String,
    val points: Int,
    val options: List<String> = emptyList(),
    val answer: String = "",
    val rubric: JsonObject = JsonObject(emptyMap()),
)
