/*
 * Immutable learning-context record; all six fields are non-null strings, including updated_at.
 */
package cn.pririvo.aitutor.service.generated

data class LearningContext(
    val id : kotlin.String,
    val profile_id : kotlin.String,
    val stage : kotlin.String,
    val subject : kotlin.String,
    val content : kotlin.String,
    val updated_at : kotlin.String
)
