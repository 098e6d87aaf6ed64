/*
 * Import request requiring key; records is nullable but has no default.
 */
package cn.pririvo.aitutor.service.generated

data class LearningImportRequest(
    val profile_id : kotlin.String,
    val key : kotlin.String,
    val confirmed : kotlin.Boolean,

    val records : List<LearningImportedRecord>?
)
