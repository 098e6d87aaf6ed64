/*
 * One imported record; content is Any?, accepting any value or null.
 */
package cn.pririvo.aitutor.service.generated

data class LearningImportedRecord(
    val kind : kotlin.String,
    val stage : kotlin.String,
    val subject : kotlin.String,
    val content : kotlin.Any?
)
