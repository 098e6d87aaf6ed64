/*
 * Holds optional expected results for an evaluation; every field defaults to null, so unset checks
 * can be left out.
 */
package cn.pririvo.aitutor.service.generated

data class EvaluationExpected(
    val modes: List<String>? = null,
    val status: String? = null,
    val teacher_id: String? = null,
    val contains: List<String>? = null,
    val not_contains: List<String>? = null,
    val needs_clarification: Boolean? = null
)
