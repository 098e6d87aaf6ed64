/*
 * Describes one evaluation case with required id, intent, text and stage strings and a required
 * expected value. Every other field is nullable and defaults to null, so it can be left out when
 * constructing a case.
 */
package cn.pririvo.aitutor.service.generated

data class EvaluationCase(
    val course_contexts: Map<String, String>? = null,
    val id: String,
    val intent: String,
    val text: String,
    val attempt: String? = null,
    val teacher_id: String? = null,
    val auxiliary: List<String>? = null,
    val stage: String,
    val activity: String? = null,
    val images: List<ModelsImage>? = null,
    val records: List<Any>? = null,
    val expected: EvaluationExpected,
)
