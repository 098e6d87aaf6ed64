/*
 * Immutable wrapper holding one grade value as a Long.
 */
package cn.pririvo.aitutor.service.generated

data class LearningGradeInput(
    val grade : kotlin.Long
)
