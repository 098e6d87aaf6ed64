/*
 * Holds a subject id plus a string-to-string map of knowledge names.
 */
package cn.pririvo.aitutor.core.review

data class ReviewOptions(
    val subjectId: String,
    val knowledgeNames: Map<String, String>,
)
