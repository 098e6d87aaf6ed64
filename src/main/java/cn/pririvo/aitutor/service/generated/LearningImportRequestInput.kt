/*
 * Like the import request, but key is optional and defaults to null.
 */
package cn.pririvo.aitutor.service.generated

data class LearningImportRequestInput(
    val profile_id : kotlin.String,
    val key : kotlin.String? = null,
    val confirmed : kotlin.Boolean,
    val records : List<LearningImportedRecord>?
)
