/*
 * Holds one stored evaluation suite; the approval fields default to null, so a suite can be built
 * without them.
 */
package cn.pririvo.aitutor.service.generated

data class EvaluationSuite(
    val id: String,
    val name: String,
    val source: String,
    val synthetic: Boolean,
    val hash: String,
    val created_by: String,
    val approved_by: String? = null,
    val approved_at: String? = null,
    val created_at: String,
)
